/*
 * Turns the login XML returned by the server into a LoginXML object. parse registers SAX listeners
 * on a "data" root, fetches the text through getInputStream and runs Xml.parse over it. Text
 * listeners fill in user status and feeds directly. Focus-area tags, content-type tags and
 * products are collected in instance lists and moved into the result only when the root element
 * ends. While parsing, cur_focusArea, cur_contentType and cur_product tie each nested element to
 * the parent being read.
 */
package com.novell.inhand.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.novell.inhand.models.LoginXML;
import com.novell.inhand.models.Product;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoginXMLParser extends BaseFeedParser {
	
	Context context;
	/**
	 * Title of the tag group currently open; reset to null when its element ends.
	 */
	String cur_contentType, cur_focusArea; 
	/**
	 * Product being filled by the child listeners; replaced by a new one at the end of each
	 * product element.
	 */
	Product cur_product;
	
	/**
	 * Entries have the form "title##tag". parse never clears these lists, so a second parse on the
	 * same instance adds to what the first one collected.
	 */
	List<String> focusAreaTags = new ArrayList<String>();
	List<String> contentTypeTags = new ArrayList<String>();
	List<Product> products = new ArrayList<Product>();

	public LoginXMLParser(Context _context, String feedUrl) {
		super(feedUrl);
		context = _context;
	}
	
	/**
	 * Returns the LoginXML even if fetching or parsing fails, holding whatever the listeners
	 * filled before the error. Products and tag lists reach it only if the closing data tag is
	 * seen.
	 */
	public LoginXML parse() {

	    final LoginXML login_xml = new LoginXML(context);

		RootElement root = new RootElement("data");
    	
    	cur_product = new Product();
    	
    	root.getChild("userstatus").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) {
				login_xml.setUserStatus(s.trim());
			}
    	});
    	
    	root.getChild("feed").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				Log.v("App Stage", "LoginXMLParser LoginXML parse() s: " + s);
				login_xml.addFeed(s.trim());
			}
    	});
    	
    	//focus area tags
    	root.getChild("focusAreaTag").getChild("title").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_focusArea = s.trim();
			}
    	});
    	
    	root.getChild("focusAreaTag").getChild("tag").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				// Joins the group title with the lower-cased tag, so title "Security" and tag "
				// IDM " give "Security##idm". A tag read before its group's title gives
				// "null##idm".
				focusAreaTags.add(cur_focusArea + "##"+ s.trim().toLowerCase());
			}
    	});
    	
    	root.getChild("focusAreaTag").setEndElementListener(new EndElementListener(){
			@Override
			public void end() { 
				cur_focusArea = null;
			}
    	});
    	
    	//content type tags
    	root.getChild("contentTypeTag").getChild("title").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_contentType = s.trim();
			}
    	});
    	
    	root.getChild("contentTypeTag").getChild("tag").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				contentTypeTags.add(cur_contentType + "##" + s.trim().toLowerCase());
			}
    	});
    	
    	root.getChild("contentTypeTag").getChild("type").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				// Type entries go into the same list and take the same form as tag entries.
				contentTypeTags.add(cur_contentType + "##" + s.trim().toLowerCase());
			}
    	});
    	
    	root.getChild("contentTypeTag").setEndElementListener(new EndElementListener(){
			@Override
			public void end() { 
				cur_contentType = null;
			}
    	});
    	
    	//products
    	final Element product = root.getChild("product");
    	
    	product.getChild("title").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.setTitle(s.trim());
			}
    	});
    	
    	product.getChild("desc").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.setDescription(s.trim());
			}
    	});
    	
    	
    	product.getChild("productURL").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.setUrl(s.trim());
			}
    	});
    	
    	product.getChild("focusArea").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				// Focus areas, tags and quicklists can repeat, and each occurrence appends to the
				// product's list; tags and quicklists are lower-cased.
				cur_product.focus_areas.add(s.trim());
			}
    	});
    	
    	product.getChild("productTag").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.tags.add(s.trim().toLowerCase());
			}
    	}); 
    	
    	product.getChild("quicklist").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.quicklists.add(s.trim().toLowerCase());
			}
    	});
    	
    	product.getChild("employeeDesc").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.setEmployeeDescription(s.trim());
			}
    	});
    	
    	product.getChild("partnerDesc").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String s) { 
				cur_product.setPartnerDescription(s.trim());
			}
    	});

	    //At the end of each product element, store the finished product and start a new one.
	    product.setEndElementListener(new EndElementListener(){
	        public void end() {
	        	products.add(cur_product);
	        	cur_product = new Product();
	        }
	    });
	    
	    root.setEndElementListener(new EndElementListener(){
	        public void end() {

	        	// Runs once, when the closing data tag is read. It hands over all products, then
	        	// the focus-area tags, then the content-type tags, each in document order.
	        	login_xml.addProducts(products);
	        	
	        	Iterator<String> i = focusAreaTags.iterator();
	        	while (i.hasNext()) {
	        	    String fat = i.next();
		        	login_xml.addFocusAreaTag(fat);
	        	}
	        	
	        	i = contentTypeTags.iterator();
	        	while (i.hasNext()) {
	        	    String ctt = i.next();
		        	login_xml.addContentTypeTag(ctt);
	        	}
	        }
	    });
	
	    String xml = this.getInputStream();
	    try {
	        // Any parse error is logged along with the raw text and swallowed. This includes null
	        // text from a failed fetch, which makes Xml.parse throw.
	        Xml.parse(xml, root.getContentHandler());
	    } catch (Exception e) {
	        Log.e(getClass().getName(), "LoginXMLParser.java exception thrown:", e);
			Log.v("com.novell.inhand", String.valueOf(xml));
	    }
	    
		return login_xml;
	}

}
