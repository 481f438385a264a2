/*
 * Converts a list of HisRecordObject to and from XML with the Android pull parser and serializer.
 * serialize writes a records root with one item element per record, each field as an attribute.
 * parse walks the events, builds a record on each item start tag, and adds it to the list on the
 * matching end tag. Flags round-trip as the words true or false and numbers as decimal text.
 */
package com.norderen.www.yidingkettle.model;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PullHisRecordParser implements HisRecordParser {
    @Override
    public List<HisRecordObject> parse(InputStream is) throws Exception {
        List<HisRecordObject> hisRecordList = null;
        HisRecordObject hisRecord = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        // Right after setInput the event is START_DOCUMENT, so the list is created on the first
        // pass of the loop, before any item is reached.
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    hisRecordList = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    // Only item tags matter; the root's name is never checked, so other tags are
                    // passed over.
                    if (parser.getName().equals("item")) {
                        hisRecord = new HisRecordObject();

                        String actionType = parser.getAttributeValue(null, "actionType");
                        String id = parser.getAttributeValue(null,"id");
                        String name = parser.getAttributeValue(null, "name");
                        String icon = parser.getAttributeValue(null, "icon");
                        String holdTemperature = parser.getAttributeValue(null, "holdTemperature");
                        String isBoil = parser.getAttributeValue(null, "isBoil");
                        String isKeepWarm = parser.getAttributeValue(null, "isKeepWarm");
                        String purifyTime = parser.getAttributeValue(null, "purifyTime");
                        String timingTime = parser.getAttributeValue(null, "timingTime");
                        String beginTime = parser.getAttributeValue(null,"beginTime");
                        String endTime = parser.getAttributeValue(null,"endTime");

                        // A missing or non-numeric actionType, id, holdTemperature or purifyTime
                        // makes the parse call throw NumberFormatException, which leaves parse
                        // through its throws clause. For example, holdTemperature="200" fails
                        // because a byte stops at 127.
                        hisRecord.setActionType(Byte.parseByte(actionType));
                        hisRecord.setId(Short.parseShort(id));
                        hisRecord.setName(name);
                        hisRecord.setIcon(icon);
                        hisRecord.setDestTemperature(Byte.parseByte(holdTemperature));
                        // Boolean.parseBoolean gives true only for the text true in any letter
                        // case, so a missing or other value reads as false.
                        hisRecord.setIsKeepWarm(Boolean.parseBoolean(isKeepWarm));
                        hisRecord.setIsBoil(Boolean.parseBoolean(isBoil));
                        hisRecord.setPurifyTime(Byte.parseByte(purifyTime));
                        hisRecord.setTimingTime(timingTime);
                        hisRecord.setBeginTime(beginTime);
                        hisRecord.setEndTime(endTime);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("item")) {
                        // The reference is cleared after adding, so the next item starts from a
                        // new object.
                        hisRecordList.add(hisRecord);
                        hisRecord = null;
                    }
                    break;
                default:
                    break;

            }

            eventType = parser.next();
        }
        
        return hisRecordList;
    }

    @Override
    public String serialize(List<HisRecordObject> hisRecordList) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);
        // Passing true writes standalone="yes" in the XML declaration.
        serializer.startDocument("UTF-8",true);
        serializer.startTag(null, "records");

        for (HisRecordObject hisRecord : hisRecordList) {
            serializer.startTag(null, "item");

            serializer.attribute(null, "actionType", String.valueOf(hisRecord.getActionType()));
            serializer.attribute(null, "id", String.valueOf(hisRecord.getId()));
            serializer.attribute(null, "name", hisRecord.getName());
            serializer.attribute(null, "icon", hisRecord.getIcon());
            // destTemperature is written under the holdTemperature name, which parse reads back
            // into the same field.
            serializer.attribute(null, "holdTemperature", String.valueOf(hisRecord.getDestTemperature()));
            serializer.attribute(null, "isKeepWarm", String.valueOf(hisRecord.getIsKeepWarm()));
            serializer.attribute(null, "isBoil", String.valueOf(hisRecord.getIsBoil()));
            serializer.attribute(null, "purifyTime", String.valueOf(hisRecord.getPurifyTime()));
            serializer.attribute(null, "timingTime", String.valueOf(hisRecord.getTimingTime()));
            serializer.attribute(null, "beginTime", hisRecord.getBeginTime());
            serializer.attribute(null, "endTime", hisRecord.getEndTime());

            serializer.endTag(null, "item");
        }

        serializer.endTag(null, "records");
        serializer.endDocument();

        // The result is the whole document as one string; nothing is written to a file here.
        return writer.toString();
    }
}
