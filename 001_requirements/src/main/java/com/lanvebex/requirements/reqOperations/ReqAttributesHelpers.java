/*
 * Applies a list of name/value maps to one requirement object. Entries named "name" or
 * "description", in any case, go straight to their setters, and names containing "Content" are
 * held back for rich text. Every other entry becomes an Attribute and is collected so all of them
 * are written in one call after the loop. Rich text is saved last.
 */
package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.util.ReqContentUtil;
import com.matrixone.apps.domain.DomainObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Attributes related helpers
 */
public final class ReqAttributesHelpers {

	
	/**
	 * Utility to set attributes to a Requirement Object. Standard attributes, long text and rich text can be set via this generic method
	 * 
	 * @param context context
	 * @param reqId Requirement Id
	 * @param attributes list of attributes
	 * @throws MatrixException matrix exception
	 * @throws Exception generic exception
	 */
	@SuppressWarnings({ "unchecked" })
	public static void setAttributes(Context context, String reqId, List<Object> attributes)
			throws MatrixException, Exception {

		Objects.requireNonNull(context);
		Objects.requireNonNull(reqId);
		Objects.requireNonNull(attributes);

		String richTextContent = null;
		String richTextContentType = null;

		var dmoRequirement = DomainObject.newInstance(context, reqId);

		var attributeList = new AttributeList();
		for (int i = 0; i < attributes.size(); i++) {
			// Each element must be a Map<String, String> with "name" and "value" keys. Any other
			// element type fails this unchecked cast, and a missing "name" fails with
			// NullPointerException in the checks below.
			var attributeRow = (Map<String, String>) attributes.get(i);

			String attributeName = attributeRow.get("name");
			String attributeValue = attributeRow.get("value");

			if (attributeName.equalsIgnoreCase("name")) {
				
				dmoRequirement.setName(context, attributeValue);

			} else if (attributeName.equalsIgnoreCase("description")) {

				dmoRequirement.setDescription(context, attributeValue);

			} else if (attributeName.contains("Content")) {

				// Only the exact names "Content Data" and "Content Type" are kept. Any other name
				// containing "Content" is dropped without being written.
				switch (attributeName) {
				case "Content Data":
					richTextContent = attributeValue;
					break;
				case "Content Type":
					richTextContentType = attributeValue;
					break;
				}

			} else {
				
				//Create attribute object
				var attributeType = new AttributeType(attributeName);
				// The type is opened so that its schema definition can be read to tell whether the
				// value must be split.
				attributeType.open(context);
				var isMultiValued = attributeType.isMultiVal(); 
				attributeType.close(context);
				
				if (isMultiValued) {
					
					//split value on multiple elements
					final char separatorCHAR = ((char) 0x07);
					String[] values = attributeValue.split(String.valueOf(separatorCHAR));
					
					//Convert to StringList
					var multiAttrValues = new StringList(Arrays.asList(values));
					
					attributeList.add(new Attribute(attributeType, multiAttrValues));
					
				} else {

					attributeList.add(new Attribute(attributeType, attributeValue));
					
				}
				
				
			}
		}

		// The write is skipped when every entry was handled by a setter or by the content branch.
		if (!attributeList.isEmpty()) {
			dmoRequirement.setAttributeValues(context, attributeList);
		}

		// Both parts must be present. If the type is not recognised, the Optional is empty and the
		// content is not saved, with no error.
		if (Objects.nonNull(richTextContentType) && Objects.nonNull(richTextContent)) {
			Optional<ReqContentUtil.ContentType> contentTypeOptional = ReqContentUtil.asContentType(richTextContentType);

			if (contentTypeOptional.isPresent()) {
				ReqContentUtil.saveContent(context, dmoRequirement.getId(context), contentTypeOptional.get(),
						richTextContent);
			}
		}
	}
	
	
}
