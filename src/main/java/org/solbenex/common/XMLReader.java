/*
 * Loads an XML file into a DOM once, at construction, with external entities and external DTD
 * loading turned off. It then reads attribute values out of that DOM as tables. getMatrix turns
 * each matching child element into a row of attribute values, and getLine returns just the first
 * row.
 */
package org.solbenex.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLReader {
	
	private String fileName = null;
	private Document doc;
	public XMLReader(String fileName) {
		this.fileName = fileName;
		init();
	}
	/**
	 * Parse errors are printed and reported as false, but the constructor ignores the result, and
	 * doc then stays null.
	 */
	private boolean init()
	{
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse( new File(fileName) );
			doc.normalize();
		}catch(Exception e)
		{
			System.out.println("Error in read config file: "+e);
			return false;
		}	
		return true;	
		
	}
	public Vector getMatrix(String rootName,String tagName,String attributes)
	{
		Vector matrix = null;
		ArrayList tmp = new ArrayList();
		
		String[] alist = attributes.split(",");
		// getElementsByTagName searches the whole document, but only the first element found with
		// that name is used.
		NodeList rootlist = doc.getElementsByTagName(rootName);
		if(rootlist.getLength()>0)
		{
			// Only direct children are scanned, and tag names match ignoring case. Text nodes
			// between elements fail the name check and are skipped.
			NodeList nList = rootlist.item(0).getChildNodes();
			matrix = new Vector();
			for(int i=0;i<nList.getLength();i++)
			{
				Node node = nList.item(i);
				if(node.getNodeName().equalsIgnoreCase(tagName))
				{
					Vector line = new Vector();
					for(int j=0;j<alist.length;j++)
					{
						// Values are taken by the names in attributes, in that order; an element
						// without one of them throws.
						line.add(node.getAttributes().getNamedItem(alist[j]).getNodeValue());	
					}
					matrix.add(line);					
				}
			}
		}else{
			System.out.println("Can not file node "+rootName+" in "+fileName);
		}		
		// Example: attributes saveMessageToAs,saveMessageToSmsc and two queue children give two
		// rows of two strings each. A missing root gives null instead of an empty Vector.
		return matrix;
	}
	
	public Vector getLine(String rootName,String tagName,String attributes)
	{
		Vector line = this.getMatrix(rootName,tagName,attributes);
		// Takes row 0 without checks, so at least one matching element is needed.
		return (Vector)line.get(0);
	}
	
	public static void main(String args[])
	{
		XMLReader xr = new XMLReader("../config.xml");
		Vector matrix = xr.getMatrix("gateway-sms","queue","saveMessageToAs,saveMessageToSmsc");
		for(int i=0;i<matrix.size();i++)
		{
			Vector line = (Vector)matrix.get(i);
			for(int j=0;j<line.size();j++)
			{
				System.out.println(line.get(j));
			}
		}
	}
}
