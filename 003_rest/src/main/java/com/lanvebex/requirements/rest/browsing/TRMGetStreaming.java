package com.lanvebex.requirements.rest.browsing;

import com.lanvebex.enovia.db.MQLResultProcessor;
import com.lanvebex.enovia.db.MQLResultStream;
import com.lanvebex.enovia.webapps.richeditor.converter.ConversionUtil;
import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.ReqStructureUtil;
import com.lanvebex.requirements.rest.TRMRestService;
import com.lanvebex.requirements.rest.util.ReqIconUtilities;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ENOCsrfGuard;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/streaming")
public class TRMGetStreaming extends TRMRestService 
{
	
	private BufferedWriter       _streamingWriter  = null;
	private String 				 _raw			   =  "";
	
	private final 	String _LEVEL              = "level", 
						   _RELATIONSHIP       = "relationship", 
						   _TO                 = "to", 
						   _TYPE               = "type", 
						   _NAME               = "name",
						   _REVISION           = "revision", 
						   _ID                 = "id", 
						   _PHYSICALID         = "physicalid", 
						   _TITLE              = "title", 
						   _FORMAT             = "format",
						   _CONTENT            = "content", 
						   _EDITABLE           = "editable", 
						   _IS_CHANGE_CONTROLLED = "underCA",
						   _CHANGE_ID          = "changeid",
						   _IS_DOCX			   = "isDocx";						   
	
	private final String _recordseparator    =  "\u0007\n";	
	
	private final String _RTF                =  "rtf.gz.b64";
	private final String _HTML               =  "html";	
	private final String _OOXML              =  "ooxml";
						   
	// Field order of each record in the streamed MQL output
	private String[] _ATTRIBUTES = 	{_LEVEL, _RELATIONSHIP, _TO, _TYPE, _NAME, _REVISION, _ID, _FORMAT, _CONTENT, _EDITABLE, _IS_CHANGE_CONTROLLED, _CHANGE_ID, _IS_DOCX};
	
	private class TRMMQLProcessor implements MQLResultProcessor
	{
		
		// Bytes of a character that the chunk cut are decoded with the next chunk
		private final CharsetDecoder _decoder = Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		private ByteBuffer _undecoded = ByteBuffer.allocate(0);
		
		public TRMMQLProcessor (){}
		
		public boolean processChunk(final matrix.db.Context context, byte[] data) throws MatrixException 
		{
			ByteBuffer bytes = ByteBuffer.allocate(_undecoded.remaining() + data.length).put(_undecoded).put(data).flip();
			CharBuffer chars = CharBuffer.allocate(bytes.remaining());
			_decoder.decode(bytes, chars, false);
			_undecoded = bytes;
			String mqlcommandoutput = chars.flip().toString();
			
			if(mqlcommandoutput.isEmpty())
				return true;
			
			//Then, there is no breaking at all
			if(mqlcommandoutput.indexOf(_recordseparator) == -1) 
			{
				_raw += mqlcommandoutput;
				return true;
			}
			
			//put back what has been added to raw
			if(_raw != null && !_raw.isEmpty()) 
			{
				mqlcommandoutput = _raw + mqlcommandoutput;
				
				_raw = "";
			}
			
			//not finishing on the _recordseparator
			if(mqlcommandoutput.lastIndexOf(_recordseparator) != mqlcommandoutput.length()-_recordseparator.length()) 
			{
				_raw = mqlcommandoutput.substring(mqlcommandoutput.lastIndexOf(_recordseparator)+_recordseparator.length());					
				mqlcommandoutput = mqlcommandoutput.substring(0, mqlcommandoutput.lastIndexOf(_recordseparator));	
			}
			
			String[] records = mqlcommandoutput.split(_recordseparator);
			
			JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			
			for(String record : records)
			{	
				String [] recordFields = record.split("\u0007", _ATTRIBUTES.length);
				
				JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

				int i = 0;

				String format = "";

				for(String recordField : recordFields)
				{
					if (_ATTRIBUTES[i].equals(_FORMAT)) 
					{
						format = recordField;

						jsonBuilder.add(_ATTRIBUTES[i], JsonUtil.getJsonVal(recordField));
					} 
					else if (_ATTRIBUTES[i].equals(_CONTENT))
					{
						switch (format)
						{
						case _RTF:
							try 
							{
						        try (InputStream httpStream = ConversionUtil.convert(context, null , recordField, ConversionUtil.Format.RTF_GZ_BASE64, ConversionUtil.Format.HTML_PREVIEW)) 
						        {
						        	jsonBuilder.add(_ATTRIBUTES[i], JsonUtil.getJsonVal(XSSUtil.encodeForHTML(context, ConversionUtil.streamToString(httpStream))));
						        }
							    } catch(Exception e) {
							    	jsonBuilder.add(_ATTRIBUTES[i], JsonUtil.getJsonVal(e.getMessage()));
							    }		
							break;

						case _HTML:
								jsonBuilder.add(_ATTRIBUTES[i], JsonUtil.getJsonVal(XSSUtil.encodeForHTML(context, recordField)));
							break;

						case _OOXML:
								jsonBuilder.add(_ATTRIBUTES[i], "TODO");
							break;

						default:
							break;
						}

					}
					else if (_ATTRIBUTES[i].equals(_EDITABLE) || _ATTRIBUTES[i].equals(_IS_DOCX) || _ATTRIBUTES[i].equals(_IS_CHANGE_CONTROLLED)) 
					{
						jsonBuilder.add(_ATTRIBUTES[i], "TRUE".equalsIgnoreCase ( recordField ));
					}
					else 
					{
						jsonBuilder.add(_ATTRIBUTES[i], JsonUtil.getJsonVal(recordField));
					}
					
					i++;
				}
				
				arrayBuilder.add(jsonBuilder.build());
			}
			
			try 
			{
				_streamingWriter.write(arrayBuilder.build().toString() + "\u0007");
				
				return true;
			}
			catch (IOException e) 
			{
				_raw  = "";
				
				return false;
			}
		}
	}
	
	@Path("/content/{objectId}")
	@GET
	public Response getContent(@Context HttpServletRequest request, @PathParam("objectId") String objectId) throws MatrixException, IOException //Streaming 
	{
		final matrix.db.Context   _context   = authenticate(request); 
		
		TRMMQLProcessor proc      = new TRMMQLProcessor();
		
		final String commandArgs[] = {objectId, "Specification Structure,Sub Requirement", 								 
									  "id",
									  "attribute[Content Type]",
									  "attribute[Content Data]",
									  "current.access[modify]",
									  "interface[Change Control]",
									  "attribute[Change Id]",
									  "format[doc].file[_att_Content Data.docx]",
										"\u0007",
										_recordseparator };
			
		 StreamingOutput stream    = new StreamingOutput() {
	                @Override
	                public void write(OutputStream os) throws java.io.IOException,WebApplicationException 
	                {
	                	_streamingWriter = new BufferedWriter(new OutputStreamWriter(os), 1024 * 1024);
	                	
	                	 try
	                     {             		 
	                    	 MQLResultStream.runCommand(_context, proc, false,false, "expand bus $1 rel '$2' from recurse select bus $3 $4 $5 $6 $7 $8 $9 dump $10 recordseparator $11;", commandArgs);        	
	                    	 _streamingWriter.flush();                     
	                     }
	                     catch (MatrixException e) 
	                     {              
	                    	 _sendError(e); 
	                     }
	                }
	            };
	            
		Response.ResponseBuilder responseBuilder = Response.ok(stream);
		responseBuilder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
		responseBuilder.header("Pragma", "no-cache");
		responseBuilder.expires(new Date(0));
		
		                
		return responseBuilder.build() ; 
	} 
	
	@Path("/richContentAttr/{objectId}")
	@GET
	public Response getRichAttr(@Context HttpServletRequest request, @PathParam("objectId") String objectId) throws Exception 
	{
		final matrix.db.Context   _context   = authenticate(request);
		
		DomainObject object = DomainObject.newInstance(_context, objectId);
		String type = object.getInfo(_context, "type");

		// Split the comma separated attributes of the type into an array
		String attributes[] = MqlUtil.mqlCommand(_context, "print type $1 select $2 dump", new String[] {type, "attribute"}).split(",");

		StringList selectable = new StringList();
		selectable.add("id");
		for(int i = 0; i < attributes.length; i++)
		{
			if(attributes[i].contains("_RTE"))
			{
				selectable.add("attribute[" + attributes[i] + "]");
			}
		}
		selectable.addElement("physicalid");
		
		
		JsonArrayBuilder jsonBuilder = Json.createArrayBuilder();
		Map map = object.getInfo(_context, selectable); 
		
		JsonObjectBuilder jsonBuilderCSRF = Json.createBuilderFactory(null).createObjectBuilder();
		JsonArrayBuilder jsonSubBuilder = Json.createArrayBuilder();
		
		String clientLocale = request.getHeader("Accept-Language");
		
		for(Object mapKey : map.keySet())
		{
			String mapKeyStr = mapKey.toString();
			
			if (mapKeyStr.contains("_RTE"))
			{
				JsonObjectBuilder jsonSubSubBuilder = Json.createObjectBuilder();
				
				String attributeName = mapKeyStr.substring(mapKeyStr.indexOf('[')+1, mapKeyStr.indexOf("_RTE]"));
				String displayName = EnoviaResourceBundle.getAttributeI18NString(_context, attributeName, clientLocale);

				if(displayName.startsWith("emxFramework"))
					displayName = attributeName; 

				jsonSubSubBuilder.add("Name", mapKeyStr.substring(mapKeyStr.indexOf('[')+1, mapKeyStr.indexOf("_RTE]")));
				jsonSubSubBuilder.add("displayName", JsonUtil.getJsonVal(displayName));
				jsonSubSubBuilder.add("Value", XSSUtil.encodeForHTML(_context, (String)map.get(mapKey)));
				
				jsonSubBuilder.add(jsonSubSubBuilder.build());
			}
		}
		
		jsonBuilderCSRF.add("csrf",  ENOCsrfGuard.getCSRFTokenJson_New(_context ,request.getSession()));
		
		jsonBuilder.add(jsonBuilderCSRF.build());
		jsonBuilder.add(jsonSubBuilder.build());
		
        return RequirementUtilities.buildResponseWithNoCache(true, jsonBuilder.build().toString()).build();
    }

	
	@Path("/structure/{objectId}")
    @GET
    public Response getStructure(@Context HttpServletRequest request, @PathParam("objectId") String objectId) throws Exception
    {
        final matrix.db.Context _context = authenticate(request);
        DomainObject doObject = DomainObject.newInstance(_context, objectId);
        StringList structureSelectables = null;
        
		//1st query
		StringList selectList = new StringList(8);

		selectList.addElement("id");
		selectList.addElement("physicalid");
		selectList.addElement("type");
		selectList.addElement("name");
		selectList.addElement("revision");
		selectList.addElement(DomainConstants.SELECT_ATTRIBUTE_TITLE);				
		selectList.addElement("current.access[read]");
		selectList.addElement("attribute[Content Data]");
		selectList.addElement("attribute[Content Type]");
		selectList.addElement("type.kindof");
		selectList.addElement("interface");
		selectList.addElement("level");
		selectList.addElement("cestamp");
    	


		JsonArrayBuilder jsonBuilder = Json.createArrayBuilder();
		JsonBuilderFactory factory = Json.createBuilderFactory(null);
		JsonObjectBuilder jsonBuilderProp = factory.createObjectBuilder();
		JsonObjectBuilder jsonSubBuilder = factory.createObjectBuilder();
		
		DomainObject domObj = new DomainObject(objectId);
		String locale = "en";
		String type = "";
		
		Map objectProperties = domObj.getInfo(_context, selectList, selectList);
		StringList interfaces = domObj.getInfoList(_context, "interface");
		
		String strInterfaces = "";
		for(int i = 0; i < interfaces.size(); i++)
		{
			strInterfaces = strInterfaces + interfaces.get(i) + ",";
		}
		
		jsonSubBuilder.add("name", JsonUtil.getJsonVal(strInterfaces));

		for (int i = 0; i < selectList.size(); i++) 
		{							
			StringList strListLoopObjectProp = (StringList) objectProperties.get( selectList.get(i) );
			
			if (strListLoopObjectProp == null) continue;
			
			String strAttrValue = "";
			
			for (int j = 0; j < strListLoopObjectProp.size(); j++) {
				strAttrValue = strAttrValue + strListLoopObjectProp.get(j) + ",";
			}
			if(strAttrValue.length() > 0) 
				strAttrValue = strAttrValue.substring(0,strAttrValue.length()-1);		
			if(selectList.get(i).equalsIgnoreCase("current"))
			{
								
				StringList policiesList = (StringList)objectProperties.get("policy");
				String currentState =  strAttrValue;
				
				String stateDisplayName = RequirementUtilities.getStateNls(_context, policiesList.get(0), currentState, locale);

				JsonObjectBuilder jsonSubBuilderCurrentState = Json.createObjectBuilder();

				jsonSubBuilderCurrentState.add("value", JsonUtil.getJsonVal(currentState));
				jsonSubBuilderCurrentState.add("displayName", JsonUtil.getJsonVal(stateDisplayName));

				jsonBuilderProp.add(selectList.get(i), jsonSubBuilderCurrentState.build());
			}
			else if(selectList.get(i).equalsIgnoreCase("type"))
			{
				type = strAttrValue;
				
				jsonBuilderProp.add(selectList.get(i), JsonUtil.getJsonVal(strAttrValue));
			}
			else
			{
				jsonBuilderProp.add(selectList.get(i), JsonUtil.getJsonVal(strAttrValue));
			}
		}

		StringList contentTypes = ((StringList)objectProperties.get("attribute[Content Type]"));
		StringList contentData = ((StringList)objectProperties.get("attribute[Content Data]"));
		
		String strContentData = "";
		if(contentTypes != null)
		{
			for (int i = 0; i < contentData.size(); i++) 
			{
				strContentData = strContentData + contentData.get(i);
			}
			switch (contentTypes.get(0))
			{
			case _RTF:
				try 
				{
					try (InputStream httpStream = ConversionUtil.convert(_context, null , strContentData, ConversionUtil.Format.RTF_GZ_BASE64, ConversionUtil.Format.HTML_PREVIEW)) 
					{
						jsonBuilderProp.add("content", XSSUtil.encodeForHTML(_context, ConversionUtil.streamToString(httpStream)));
					}

				} 
				catch (Exception e) 
				{
					jsonBuilderProp.add("content", e.getMessage());

				}
				break;

			case _HTML:
				jsonBuilderProp.add("content", XSSUtil.encodeForHTML(_context, strContentData));
				break;

			case _OOXML:
				jsonBuilderProp.add("content", "TODO");
				break;

			default:
				break;
			}
		}
		jsonBuilderProp.add("level", "0");
		jsonBuilderProp.add("interface", jsonSubBuilder.build());
		
		String iconFullPath = ReqIconUtilities.getIconFullUrl(_context, ((StringList)objectProperties.get("physicalid")).get(0), type, ReqIconUtilities.IconType.SMALL);
		if (ReqCodeHelpers.nonNullAndNonBlank(iconFullPath)) 
		{
			jsonBuilderProp.add("type_icon_url", iconFullPath);
		} 
		
		jsonBuilder.add(jsonBuilderProp.build());
		
		
		//2nd query
		structureSelectables = new StringList(7);
		structureSelectables.add("id[connection]");		
		
		structureSelectables.addElement("level");
		structureSelectables.addElement("attribute[TreeOrder]");
		structureSelectables.add("from.physicalid[connection]");
		structureSelectables.addElement("type[connection]");
		structureSelectables.addElement("physicalid[connection]");

		String filterString = null;
		
        //selected relationships
        String relationshipPattern = ""                                                                              + 
                                     ReqSchemaUtil.getSpecStructureRelationship(_context)                                   + "," + 
                                     ReqSchemaUtil.getSubRequirementRelationship(_context)                                  + "," + 
                                     (filterString == null ? "" : "," + filterString) ;
        
        String typePattern         = ""                                                                                         + 
                                     ReqSchemaUtil.getRequirementType(_context)                                           + "," +
                                     ReqSchemaUtil.getChapterType(_context)       										      + "," +
									 ReqSchemaUtil.getCommentType(_context)                                               + "," +
									 ReqSchemaUtil.getUseCaseType(_context)                                               + "," +
									 ReqSchemaUtil.getTestCaseType(_context)                                              + "," +
                                     ReqSchemaUtil.getParameterType(_context)                                             ;                                             
        
          
        MapList structure                = doObject.getRelatedObjects(_context,
                                                                     relationshipPattern,
                                                                     typePattern,
                                                                     selectList,
                                                                     structureSelectables,
                                                                     false,
                                                                     true,
                                                                     (short)0,
                                                                     null,
                                                                     null,
                                                                     (short)0, 
                                                                     true,
                                                                     false,
                                                                     (short)1000,
                                                                     null,                                                                                                                  
                                                                     null, 
                                                                     null, 
                                                                     null, 
                                                                     null);
       
      //sort
      structure.sortStructure(_context, "relationship,attribute[TreeOrder]", ",", "string,real", ",");  
      
      //mark leaf nodes
      ReqStructureUtil.markLeafNodes(structure, 0); 
      selectList = new StringList(17);
      selectList.add("level");
      selectList.add("id[connection]");
      selectList.add("type[connection]");
  	  selectList.addElement("type");
	  selectList.addElement("attribute[Content Data]");
	  selectList.addElement("attribute[Content Type]");
	  selectList.addElement("name");
	  selectList.addElement("revision");
	  selectList.addElement("id");
	  selectList.addElement("physicalid");
	  selectList.addElement(DomainConstants.SELECT_ATTRIBUTE_TITLE);
	  selectList.addElement("attribute[TreeOrder]");
	  selectList.addElement("type.kindof");
	  selectList.addElement("physicalid[connection]");
	  selectList.addElement("from.physicalid[connection]");
	  selectList.addElement("interface");
	  selectList.addElement("cestamp");
      
      for (int i = 0; i < structure.size(); i++) 
		{							
			JsonObjectBuilder childBuilder = factory.createObjectBuilder();
			Map map =  (Map) structure.get(i);
			
			for (int j = 0; j < selectList.size(); j++) 
			{											
				if (selectList.get(j).equalsIgnoreCase("interface"))
				{
					String interfaceNames = "";
					
					if(map.get(selectList.get(j)) instanceof StringList)
					{
						StringList strListInterfaces = (StringList) map.get( selectList.get(j) );
						for (int k = 0; k < strListInterfaces.size(); k++) 
						{
							interfaceNames = interfaceNames + strListInterfaces.get(k) + ",";
						}

					}
					else if(map.get(selectList.get(j)) instanceof String)
					{
						interfaceNames = (String) map.get( selectList.get(j) );
					}
					
					jsonSubBuilder.add("name", interfaceNames);
					
				}
				else
				{
					childBuilder.add(selectList.get(j), (String)map.getOrDefault( selectList.get(j), "" ));
				}

			}
			String contentType = (String)map.getOrDefault("attribute[Content Type]", "");
			String childContentData = (String)map.get("attribute[Content Data]");
			switch (contentType)
			{
			case _RTF:
				try 
				{
					try (InputStream httpStream = ConversionUtil.convert(_context, null , childContentData, ConversionUtil.Format.RTF_GZ_BASE64, ConversionUtil.Format.HTML_PREVIEW)) 
					{
						childBuilder.add("content", XSSUtil.encodeForHTML(_context, ConversionUtil.streamToString(httpStream)));
					}

				} 
				catch (Exception e) 
				{
					childBuilder.add("content", e.getMessage());

				}
				break;

			case _HTML:
				childBuilder.add("content", XSSUtil.encodeForHTML(_context, childContentData));
				break;

			case _OOXML:
				childBuilder.add("content", "TODO");
				break;

			default:
				break;
			}
			childBuilder.add("interface", jsonSubBuilder);
			
			String objEndType = (String)map.get("type");
			
			String objIconFullPath = ReqIconUtilities.getIconFullUrl(_context, (String)map.get("physicalid"), objEndType, ReqIconUtilities.IconType.SMALL);
			if (ReqCodeHelpers.nonNullAndNonBlank(objIconFullPath)) 
			{
				childBuilder.add("type_icon_url", objIconFullPath);
			}
			
			jsonBuilder.add(childBuilder.build());
		}
      
      return RequirementUtilities.buildResponseWithNoCache(true, jsonBuilder.build().toString()).build();
    }
	
	private void _sendError( Exception exception) throws IOException 
	{		
		_streamingWriter.write(exception.getMessage());
		_streamingWriter.flush();
	}

}
