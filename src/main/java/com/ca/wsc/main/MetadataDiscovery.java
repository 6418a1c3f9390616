/*
 * Builds a package manifest of the metadata components changed since a configured start date. main
 * logs in through MetadataLoginUtil and times listMetadata. listMetadata reads startdate and
 * includemetadata from PropertyReader and lists each named type in batches of three through the
 * metadata connection. It keeps the components modified after the start date and groups their full
 * names by type. createPackageXML turns that type-to-names map into a Package document and writes
 * it to the path held under exportdir, while listMetadataForEmail separately prints the email
 * templates changed in the last day by querying each email folder in turn.
 */
package com.ca.wsc.main;

import com.ca.wsc.utility.MetadataLoginUtil;
import com.ca.wsc.utility.PropertyReader;
import com.sforce.soap.metadata.DescribeMetadataObject;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataDiscovery {

	public static void main(String[] args) {
		MetadataConnection mdconn = null;
		Date startTime = null;
		Date endTime = null;
		try {
			//Get the metadata connection object
			mdconn = MetadataLoginUtil.login();
			// A null connection ends the run quietly: nothing is listed, timed or printed.
			if (mdconn == null) {
		          
		    } else {
		        //Start the stopwatch
				startTime = new Date(System.currentTimeMillis());
		            
		        listMetadata(mdconn);
		          			          
				//Stop the stopwatch
				endTime = new Date(System.currentTimeMillis());
				// Elapsed milliseconds are divided as longs, so a run of 2,500 ms reports 2
				// seconds.
				System.out.println("Total Time to Execute >>> "+((endTime.getTime() - startTime.getTime())/1000) + " seconds");
			}
			  
		} catch (ConnectionException e) {
			e.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (mdconn!= null) {
				mdconn = null;
			}
		}
	}
	
	/**
	 * Describes the metadata available at API version 30.0 and returns
	 * the XML names of all metadata types, or null if none could be obtained.
	*/
	private static String [] describeMetadata(MetadataConnection mdconn) {
		String[] masterMetadataList = null;
		try {
			double apiVersion = 30.0d;
			DescribeMetadataResult res = mdconn.describeMetadata(apiVersion);
			
			if (res == null || res.getMetadataObjects().length <= 0) {
				 System.out.println("Failed to obtain metadata types.");
			} else {
				// The array is sized from the returned objects, so every slot gets an XML name in
				// the order the service returned them.
				masterMetadataList = new String[res.getMetadataObjects().length];
				int i = 0;
				for (DescribeMetadataObject obj : res.getMetadataObjects()) {
					masterMetadataList[i] = obj.getXmlName();
					i++;
				}
			}
		
		} catch(ConnectionException ce) {
			ce.printStackTrace();
		}
		
		return masterMetadataList;
  	}
	
	@SuppressWarnings("null")
	private static void listMetadata(MetadataConnection mdconn) {
		//Create a properties object and read the properties file
		PropertyReader pr = new PropertyReader();
		
		//Compute the last modified time
		Timestamp lastDeployTime = null;
		Date parsedDate;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	// The start date must match yyyy-MM-dd HH:mm:ss, for example 2014-03-01 10:00:00, and
	    	// is read in the JVM's default time zone; any read or parse failure, including a
	    	// missing key, is printed and ends the listing before any service call.
	    	parsedDate = dateFormat.parse(pr.getKeyValue("startdate"));
	    	lastDeployTime = new Timestamp(parsedDate.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
    	
    	
		// Maps each type name to the full names of its changed components; a type appears only
		// once it has at least one change, so no changes at all gives a Package with just a
		// version.
		HashMap<String, ArrayList<String>> metadataDeltaMap = new HashMap<String, ArrayList<String>>();
		try {
						
			String masterMetadataStr = pr.getKeyValue("includemetadata");
			// Names are split on bare commas, so spaces around a name stay part of the type string
			// sent to the service.
			String[] masterMetadataList = masterMetadataStr.split(",");
			
			System.out.println("Total# metadata types >> "+masterMetadataList.length);
			
			List<ListMetadataQuery> queryObjectList = new ArrayList<ListMetadataQuery>();
			for(int j = 0; j < masterMetadataList.length; j++) {
				ListMetadataQuery listMetadataQuery = new ListMetadataQuery();
				listMetadataQuery.setType(masterMetadataList[j]);
				queryObjectList.add(listMetadataQuery);
			}
			
			//Create sublists of Query Objects, each with 3 entries, to make the metadata discover calls in the next step
			List<List<ListMetadataQuery>> trioQueryObjectList = new ArrayList<List<ListMetadataQuery>>();
			// Each sublist is a view over queryObjectList holding up to three queries; seven types
			// give batches of 3, 3 and 1.
			for (int i = 0; i < queryObjectList.size(); i += 3) {
				trioQueryObjectList.add( queryObjectList.subList(i, Math.min(queryObjectList.size(), i + 3)) ); 
			}
			
			
			//Call the Metadata.List() end point for each sublist
			double asOfVersion = 30.0;
			
			for(List<ListMetadataQuery> q : trioQueryObjectList) {
				// One call per batch at version 30.0, and the components of all types in that
				// batch come back together in one array.
				FileProperties[] listResult = mdconn
						                        .listMetadata(q.toArray(new ListMetadataQuery[q.size()]),
						                           asOfVersion);

		        // Collect the components modified after the start date, grouped by type
		        if (listResult != null) {
		        	for (FileProperties result : listResult) {
		        		// The comparison is strict, so a component modified exactly at the start
		        		// date is left out.
		        		if (lastDeployTime.before(new Timestamp(result.getLastModifiedDate().getTimeInMillis()))) {
		        			// A later component of an already-seen type is appended to that type's
		        			// existing list, keeping the service's order.
		        			if(metadataDeltaMap.containsKey(result.getType())) {
		        				ArrayList<String> componentArray = metadataDeltaMap.get(result.getType());
		        				componentArray.add(result.getFullName());
		        				metadataDeltaMap.put(result.getType(), componentArray);
		        			} else {
		        				ArrayList<String> componentArray = new ArrayList<String>();
		        				componentArray.add(result.getFullName());
		        				metadataDeltaMap.put(result.getType(), componentArray);
		        			}	
		        		}
		        	}
		        }
		        
			}
			System.out.println("Existing the discovery call." + " The delta Map >>> "+metadataDeltaMap.toString());
		    // Reached only when every batch call succeeded; a ConnectionException in any batch
		    // prints the error and skips the manifest.
		    createPackageXML(metadataDeltaMap, pr);      
		          
		} catch(ConnectionException ce) {
			ce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
	}
	
	static void listMetadataForEmail(MetadataConnection mdconn) {
		 // 86400000 ms is 24 hours, so only templates changed within the last day are printed.
		 Timestamp lastDiscoveryTime =
		           new Timestamp(System.currentTimeMillis() -
		        		   86400000L);
		        
		 try {
			 //First, list all the folders
			 ListMetadataQuery queryEmail = new ListMetadataQuery();
			 queryEmail.setType("EmailFolder");
			 double asOfVersion = 30.0;
			 
			 FileProperties[] emailFolders = mdconn.listMetadata(new ListMetadataQuery[] {queryEmail}, asOfVersion);
		        
			 if (emailFolders != null) {
				//Now, query each folder to grab the email templates
				 queryEmail.setType("EmailTemplate");
				
				 for(FileProperties fp : emailFolders) {
					 queryEmail.setFolder(fp.getFullName());
					 FileProperties[] emailTemplates = mdconn.listMetadata(new ListMetadataQuery[] {queryEmail}, asOfVersion);
					
					 if(emailTemplates != null) {
						for (FileProperties emailTemplate : emailTemplates) {
							// Strictly later than the cutoff, matching the rule used in
							// listMetadata.
							if (lastDiscoveryTime.before(new Timestamp(emailTemplate.getLastModifiedDate().getTimeInMillis()))) {
								System.out.println(emailTemplate.getFullName());
							}	 
						}
					}
				 }
			 } else {
				 System.out.println("No email folders returned");
			 }
			 System.out.println("Existing the discovery call");
		        
		 } catch(ConnectionException ce) {
		    ce.printStackTrace();
		 }
		        
	}
	
	static void createPackageXML(HashMap<String, ArrayList<String>> metadataDeltaMap, PropertyReader pr) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			 
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Package");
			doc.appendChild(rootElement);
							 
			// The manifest version is written as 30.0, the same version the listing calls use.
			Element version = doc.createElement("version");
			version.appendChild(doc.createTextNode("30.0"));
			rootElement.appendChild(version);
			 
			Set<String> metadataTypesSet = metadataDeltaMap.keySet();
			// HashMap key order is not fixed, so the order of the types elements can differ
			// between runs with the same changes.
			Iterator<String> it = metadataTypesSet.iterator();
			 
			while (it.hasNext()) {
				String metadataType = it.next();
				ArrayList<String> componentArray = metadataDeltaMap.get(metadataType);
				Element types = doc.createElement("types");
				  
				// Within each types element all members come first and the name comes last.
				for(String member : componentArray) {
					Element members = doc.createElement("members");
					members.appendChild(doc.createTextNode(member));
					types.appendChild(members);
				}
				  
				Element name = doc.createElement("name");
				name.appendChild(doc.createTextNode(metadataType));
				types.appendChild(name);
				  
				rootElement.appendChild(types);
			}
			 
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			// The exportdir value is used as the full output file path; if the properties file was
			// unreadable, getKeyValue throws an IOException that is caught below.
			StreamResult result = new StreamResult(new File(pr.getKeyValue("exportdir")));
	 
			transformer.transform(source, result);
	 
			System.out.println("Package.xml created successfully!");
		} 	catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (TransformerException tfe) {
			tfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
