/*
 * Reads the update XML into a flat map by pull parsing. For every start tag named version,
 * versionName, name, url or detail it stores the element's text under that same key. Nesting is
 * ignored, so a tag counts wherever it appears, and a repeated tag keeps its last value.
 */
package app.update;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateInfoParser
{
    /**
     * Returns null if any error happens while walking events. An error while creating the parser
     * or setting its input is only printed, and the map comes back as filled so far, which is
     * empty. All other tags are skipped.
     */
    public HashMap<String, String> parse(InputStream inputStream)
    {
        HashMap<String, String> info = new HashMap<String, String>();
        
        try
        {
            XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
            xmlPullParser.setInput(inputStream, "utf-8");   
            int eventType = xmlPullParser.getEventType();   
            
            while(eventType != XmlPullParser.END_DOCUMENT)
            {
                try
                {
                    // getName is null for text and document events, which is why equals is called
                    // on the literal below.
                    String nodeName = xmlPullParser.getName();
                    
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG: 
                        {
                            if ("version".equals(nodeName)) 
                            {
                                // nextText moves the parser to the matching end tag, so the next()
                                // call below carries on after the element.
                                info.put("version", xmlPullParser.nextText());
                            }
                            else if ("versionName".equals(nodeName))
                            {
                                info.put("versionName", xmlPullParser.nextText());
                            }
                            else if ("name".equals(nodeName))
                            {
                                info.put("name", xmlPullParser.nextText());
                            }
                            else if ("url".equals(nodeName))
                            {
                                info.put("url", xmlPullParser.nextText());
                            }
                            else if ("detail".equals(nodeName))
                            {
                                info.put("detail", xmlPullParser.nextText());
                            }
                            break;  
                        }
                    }   
                    eventType = xmlPullParser.next();   
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }
        } 
        catch (XmlPullParserException e)
        {  
            e.printStackTrace();
        }     
        
        return info;
    }
}
