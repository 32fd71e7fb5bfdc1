/*
 * Wraps an event's message, operation name and optional attachments, plus the current ZUID, into
 * one Hashtable and hands it to ZohoDispatcher with the event's retry flag; failures are printed,
 * not rethrown.
 */
package com.garrinix.zoho.ztiadapter.ztitask.zoho;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.ZohoDispatcher;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyZoho extends DefaultZTITask {	
	private static Logger logger = Logger.getLogger(NotifyZoho.class.getName());
	
	@Override
	@SuppressWarnings({ "unchecked", "null" })
	public void handle(WmsEvent event) {		
		logger.log(Level.INFO," JR -> NotifyZoho recd-"+event);
		
		Hashtable msg 		= (Hashtable)event.getData("msg");
		String opr 			= event.getDataAsString("ztiopr");
		
		// A missing value or any text other than "true", ignoring case, parses to false, so
		// dispatch then runs without retry.
		boolean retry = Boolean.parseBoolean(event.getDataAsString("retry"));
		try {			
				
			Hashtable ht = new Hashtable();
			ht.put("data",msg);
			ht.put("zuid", AuthUtil.getZUID());
			ht.put("opr",opr);		
			// Hashtable rejects null values, so attachments are added only when present.
			if(event.getData("attachments") != null) {		
				ht.put("attachments",event.getData("attachments"));
			}
			ZohoDispatcher.dispatch(ht, retry);
			
		} catch(Exception e) { e.printStackTrace(); }
	}
}
