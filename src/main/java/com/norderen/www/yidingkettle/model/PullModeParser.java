/*
 * Saves and loads a flat list of ModeObject as XML that groups modes by type. serialize writes a
 * mode_group root holding a custom_mode section and then a predefine_mode section, each listing
 * the modes of that type. parse reads them back into one list, tagging each mode with the type of
 * the section it sits in. Because the sections are written in a fixed order, a list comes back
 * grouped rather than in its first order.
 */
package com.norderen.www.yidingkettle.model;

import android.util.Xml;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PullModeParser implements ModeParser {
    @Override
    public List<ModeObject> parse(InputStream is) throws Exception {
        List<ModeObject> mode_group = null;
        ModeObject mode = null;
        // The section type is carried across events: each custom_mode or predefine_mode start tag
        // sets it, end tags leave it unchanged, and mode elements before any section count as
        // predefined.
        byte mode_type = ModeObject.MODE_TYPE_PREDEFINE;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    mode_group = new ArrayList<ModeObject>();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("custom_mode")) {
                        mode_type = ModeObject.MODE_TYPE_CUSTOM;
                    } else if (parser.getName().equals("predefine_mode")) {
                        mode_type = ModeObject.MODE_TYPE_PREDEFINE;
                    } else if (parser.getName().equals("mode")) {
                        mode = new ModeObject();

                        String id = parser.getAttributeValue(null, "id");
                        String name = parser.getAttributeValue(null, "name");
                        String name_en = parser.getAttributeValue(null, "name_en");
                        String hold_temperature = parser.getAttributeValue(null, "hold_temperature");
                        String is_boil = parser.getAttributeValue(null, "is_boil");
                        String is_keep_warm = parser.getAttributeValue(null, "is_keep_warm");
                        String purify_time = parser.getAttributeValue(null, "purify_time");
                        String icon_name = parser.getAttributeValue(null, "icon");

                        mode.setType(mode_type);
                        // Both names are stored directly with setNameCn and setNameEn instead of
                        // through setNameByCurSysLanguage, so the language setting has no effect
                        // on what is loaded.
                        mode.setId(Short.parseShort(id));
                        mode.setNameCn(name);
                        // A missing name_en becomes an empty string, whereas a missing name stays
                        // null.
                        mode.setNameEn((name_en == null) ? "" : name_en);
                        // The numeric attributes are parsed as signed values, id as a short and
                        // the rest as bytes. A missing one, or a value past the type's range such
                        // as is_boil="128", throws NumberFormatException.
                        mode.setDestTemperature(Byte.parseByte(hold_temperature));
                        mode.setIsBoil(Byte.parseByte(is_boil));
                        mode.setIsKeepWarm(Byte.parseByte(is_keep_warm));
                        mode.setPurifyTime(Byte.parseByte(purify_time));
                        mode.setIcon(icon_name);


                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("mode")) {
                        mode_group.add(mode);
                        mode = null;
                    }
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }

        return mode_group;
    }

    @Override
    public String serialize(List<ModeObject> modes) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);

        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "mode_group");

        // Two passes over the same list fill the two sections. A mode whose type is neither custom
        // nor predefined, such as MODE_TYPE_SHORTCUT, is written in neither.
        serializer.startTag(null, "custom_mode");
        for (ModeObject mode : modes) {
            if (ModeObject.MODE_TYPE_CUSTOM == mode.getType()) {
                serializer.startTag(null, "mode");

                // Each field is written as decimal text or as the string itself, under the
                // attribute names parse looks up.
                serializer.attribute(null, "id", String.valueOf(mode.getId()));
                serializer.attribute(null, "name", mode.getNameCn());
                serializer.attribute(null, "name_en", mode.getNameEn());
                serializer.attribute(null, "hold_temperature", String.valueOf(mode.getDestTemperature()));
                serializer.attribute(null, "is_boil", String.valueOf(mode.getIsBoil()));
                serializer.attribute(null, "is_keep_warm", String.valueOf(mode.getIsKeepWarm()));
                serializer.attribute(null, "purify_time", String.valueOf(mode.getPurifyTime()));
                serializer.attribute(null, "icon", mode.getIcon());

                serializer.endTag(null, "mode");
            }
        }
        serializer.endTag(null, "custom_mode");

        // Example: for modes [predefined A, custom B, predefined C], the first pass writes B, this
        // pass writes A and C, and parse returns [B, A, C].
        serializer.startTag(null, "predefine_mode");
        for (ModeObject mode : modes) {
            if (ModeObject.MODE_TYPE_PREDEFINE == mode.getType()) {
                serializer.startTag(null, "mode");

                serializer.attribute(null, "id", String.valueOf(mode.getId()));
                // A mode parsed without a name keeps none, so that the next parse gives null again.
                if (mode.getNameCn() != null)
                    serializer.attribute(null, "name", mode.getNameCn());
                serializer.attribute(null, "name_en", String.valueOf(mode.getNameEn()));
                serializer.attribute(null, "hold_temperature", String.valueOf(mode.getDestTemperature()));
                serializer.attribute(null, "is_boil", String.valueOf(mode.getIsBoil()));
                serializer.attribute(null, "is_keep_warm", String.valueOf(mode.getIsKeepWarm()));
                serializer.attribute(null, "purify_time", String.valueOf(mode.getPurifyTime()));
                serializer.attribute(null, "icon", mode.getIcon());

                serializer.endTag(null, "mode");
            }
        }
        serializer.endTag(null, "predefine_mode");

        // Both sections are written even when no mode has that type, so the output always has the
        // same root-section-mode shape.
        serializer.endTag(null, "mode_group");
        serializer.endDocument();

        return writer.toString();
    }
}
