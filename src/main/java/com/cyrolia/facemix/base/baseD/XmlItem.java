/*
 * Snapshots the name and attributes of the element at the pull parser's current position;
 * attribute arrays stay null when the element has none, and value is not set by the constructor.
 */
package com.cyrolia.facemix.base.baseD;

import org.xmlpull.v1.XmlPullParser;

public class XmlItem {
	
    public String name;
    public String value;
    String[] attributeNames = null;
    String[] attributeValues = null;
    
    public XmlItem(XmlPullParser parser) {
        name = parser.getName();
        int count = parser.getAttributeCount();
        if (count != 0) {
            attributeNames = new String[count];
            attributeValues = new String[count];
            
            for (int i = 0; i < count; i++) {
                attributeNames[i] = parser.getAttributeName(i);
                attributeValues[i] = parser.getAttributeValue(i);
            }
        }
    }
    
}
