package com.talbebex.android;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Not a general parser, it only works with simple, single-level xml, such as
<itemlists>
<item>
    <field1>Value 1</field1>
    <field2>Value 2</field2>
</item>
...
 */
public class XmlResponseParser {

    // We don't use namespaces
    private static final String ns = null;
    private String itemTag;
    Types.RecordList result;
    // This is always named "meta" if present
    Types.Record meta;

    /**
     Parses the given stream.
     Get the result from #result
     @param itemTag The tag to recognize as objects.
     */
    public void parse(InputStream in, String itemTag) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            //By pass the parser to not consider any namespaces and to just handle it as a regular XML
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            this.itemTag = itemTag;
            // Moves to the root element; readItems then reads its direct children.
            parser.nextTag();
            result = readItems(parser);
        } catch(Exception xe){
            // Any parse failure is only printed. The finally block still closes the stream and
            // leaves result non-null, so callers get at worst an empty list.
            System.out.println("XML Parse Exception : " + xe.toString());
        }finally {
            in.close();
            if(result == null)
                result = new Types.RecordList();
        }
    }

    private Types.RecordList readItems(XmlPullParser parser) throws IOException, XmlPullParserException {
        Types.RecordList itemList = new Types.RecordList();
        // Children are consumed whole by readElement or skipElement, so the first END_TAG seen
        // here is the root's closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals(itemTag)) {
                itemList.add(readElement(parser,name));
            } else if(name.equals("meta")){
                // A later meta element replaces an earlier one.
                meta = readElement(parser,name);
            } else {
                skipElement(parser);
            }
        }
        return itemList;
    }


    private Types.Record readElement(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        Types.Record map = new Types.Record();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A repeated field name keeps only the last value.
            map.put(name, readText(parser));
        }
        return map;
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element such as <f/> goes straight to END_TAG, so it yields "" with the parser
        // already on its end tag. Otherwise nextTag moves to the field's end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until the matching end tag. For <a><b/></a>: b start gives 2, b end gives
        // 1, a end gives 0.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
