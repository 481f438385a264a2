/*
 * Reads and writes a list of KettleObject as XML. serialize puts one kettle element per object
 * under a kettle_list root, each field as an attribute. parse rebuilds one object per kettle
 * element, creating it on the start tag and adding it on the end tag. Two attributes get defaults
 * when missing, and the rest come back as null.
 */
package com.norderen.www.yidingkettle.model;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PullKettleParser implements KettleParser {

    @Override
    public List<KettleObject> parse(InputStream is) throws Exception {

        List<KettleObject> kettle_list = null;
        KettleObject kettle = null;
        XmlPullParser parser = Xml.newPullParser();

        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // Created on the START_DOCUMENT event that follows setInput, before any kettle
                    // tag, so kettle_list is non-null when the first object is added.
                    kettle_list = new ArrayList<KettleObject>();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("kettle")) {
                        kettle = new KettleObject();

                        String is_activate = parser.getAttributeValue(null, "activate");
                        String kettle_version = parser.getAttributeValue(null, "kettle_version");
                        String name = parser.getAttributeValue(null, "name");
                        String app_name = parser.getAttributeValue(null, "app_name");
                        String SSID = parser.getAttributeValue(null, "SSID");
                        String id = parser.getAttributeValue(null, "id");
                        String ip = parser.getAttributeValue(null, "ip");
                        String password = parser.getAttributeValue(null, "password");
                        
                        // Boolean.parseBoolean returns false for null or any text other than true,
                        // so a kettle without the activate attribute is read as not activated.
                        kettle.setActivate(Boolean.parseBoolean(is_activate));
                        // Example: no kettle_version attribute gives version 1, and
                        // kettle_version="3" gives 3. Text that is not a byte, such as "300",
                        // throws NumberFormatException.
                        kettle.setKettleVersion((null == kettle_version) ? (0x01) : Byte.parseByte(kettle_version));
                        kettle.setName(name);
                        kettle.setAppName(app_name);
                        // SSID falls back to an empty string, unlike name, app_name, id, ip and
                        // password, which stay null when absent.
                        kettle.setSSID((null == SSID) ? "" : SSID);
                        kettle.setId(id);
                        kettle.setIp(ip);
                        kettle.setPassword(password);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("kettle")) {
                        kettle_list.add(kettle);
                        kettle = null;
                    }
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }

        return kettle_list;
    }

    @Override
    public String serialize(List<KettleObject> kettle_list) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "kettle_list");
        for (KettleObject kettle : kettle_list) {
            serializer.startTag(null, "kettle");

            // Booleans are written as true or false and the version as decimal text, the forms
            // parse expects.
            serializer.attribute(null, "activate", String.valueOf(kettle.isActivate()));
            serializer.attribute(null, "kettle_version", String.valueOf(kettle.getKettleVersion()));
            serializer.attribute(null, "name", kettle.getName());
            serializer.attribute(null, "app_name", kettle.getAppName());
            serializer.attribute(null, "SSID", kettle.getSSID());
            serializer.attribute(null, "id", kettle.getId());
            serializer.attribute(null, "ip", kettle.getIp());
            // The password goes out as a plain attribute value, like every other field.
            serializer.attribute(null, "password", kettle.getPassword());

            serializer.endTag(null, "kettle");
        }
        serializer.endTag(null, "kettle_list");
        serializer.endDocument();

        return writer.toString();
    }
}
