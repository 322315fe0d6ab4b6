/*
 * Turns a web-service document into the native document form. build writes every word, field name
 * and field value into one byte buffer as zero-terminated strings, records each fragment's
 * starting offset on its word or field record, and registers the records it creates with
 * destroyOnFinalize. prepareForLearning builds one full adapter and, when field values carry
 * usable boxes, runs the extractor's limited-learning preparation on it or on one clone per field.
 * getWordListAsText reads the words back through their offsets.
 */
package com.velrelin.capture.columbus.ws.impl;

import com.velrelin.capture.columbus.BoundingBox;
import com.velrelin.capture.columbus.CppGarbage;
import com.velrelin.capture.columbus.DocumentAdapter;
import com.velrelin.capture.columbus.FieldExtractor;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.PageInfo;
import com.velrelin.capture.columbus.ws.WordInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adapts a web service document to the native document representation.
 */
public class WSDocumentAdapter extends DocumentAdapter{
	private static final Logger log = LogManager.getLogger(WSDocumentAdapter.class);

	// When several field values carry a bounding box, each one is prepared for learning
	// on its own clone of the document.
	public static List<? extends DocumentAdapter> prepareForLearning ( com.velrelin.capture.columbus.ws.DocumentAdapter docAdapter,
			FieldDeclarationSet decls,
			FieldExtractor fe )
	{
		// Without field values nothing is prepared for limited learning, and a single plain
		// adapter is returned.
		if ( docAdapter.getFields() == null || docAdapter.getFields().size() == 0 ) {
			return Arrays.asList( new WSDocumentAdapter( docAdapter, decls, fe.getUseUTF8() ) );
		}
		List<FieldInfo> boxes = null;
		// collect all FieldInfo for which we have a bounding box:
		for ( FieldInfo fi : docAdapter.getFields() ) {
			// we need a BOUNDING BOX for that FieldInfo...
			if ( fi.getLocation() != null && fi.getLocation().getRight() > 0 && fi.getLocation().getBottom() > 0 ) {
				if ( boxes == null ) {
					boxes = new ArrayList<FieldInfo>();
				}
				boxes.add( fi );
			}
		}
		if ( boxes == null ) {
			// no FieldInfo has a bounding box
			return Arrays.asList( new WSDocumentAdapter( docAdapter, decls, fe.getUseUTF8() ) );
		}
		// Everything added to garbage is destroyed in the finally block after the return value is
		// built, so nothing handed back to the caller may be added.
		CppGarbage garbage = new CppGarbage();
		try {
			WSDocumentAdapter fullAdapter = new WSDocumentAdapter( docAdapter, decls, fe.getUseUTF8() );
			if ( boxes.size() == 1 ) {
				// just a single field value being learned
				FieldInfo fi = boxes.get( 0 );
				// With one box, the box adapter is needed only during preparation, while
				// fullAdapter itself is returned and so is not added to garbage.
				WSBoundingBoxAdapter adapt = new WSBoundingBoxAdapter( fi.getLocation() );
				garbage.add( adapt );
				fe.prepareDocumentForLimitedLearning( fullAdapter, fi.getFieldId(), fi.getValue(), adapt );
				return Arrays.asList( fullAdapter );
			}else {
				// create the LIST that is going to be learned...
				List<DocumentAdapter> daList = new ArrayList<DocumentAdapter>();
				// With several boxes, fullAdapter only serves as the template for the clones, so
				// it is destroyed once they exist.
				garbage.add( fullAdapter );
				for ( FieldInfo fi : boxes ) {
					WSBoundingBoxAdapter adapt = new WSBoundingBoxAdapter( fi.getLocation() );
					garbage.add( adapt );
					// create a clone and register a bounding box for a single field value
					DocumentAdapter daClone = new DocumentAdapter( fullAdapter );
					// Prefixing the field id keeps clone file names apart: field 7 on "inv.tif"
					// becomes "F7.inv.tif".
					daClone.setDocumentFileName( "F" + fi.getFieldId()  +"." + daClone.getDocumentFileName() );
					int rc = fe.prepareDocumentForLimitedLearning( daClone, fi.getFieldId(), fi.getValue(), adapt );
					// Only clones whose preparation returned 0 are kept, so the list may be
					// shorter than boxes, or empty.
					if ( rc == 0 )
						daList.add( daClone );
				}
				return daList;
			}
		}finally {
			garbage.destroyObjects();
		}
	}
	public WSDocumentAdapter(com.velrelin.capture.columbus.ws.DocumentAdapter wssrc, FieldDeclarationSet decls)
	{
		this(wssrc, decls, false);
	}

	public WSDocumentAdapter(com.velrelin.capture.columbus.ws.DocumentAdapter wssrc, FieldDeclarationSet decls, boolean useUTF8)
	{
		setUseUTF8( useUTF8 );
		build(wssrc, decls);
	}

	private void build(com.velrelin.capture.columbus.ws.DocumentAdapter src, FieldDeclarationSet decls)
	{
		setDocumentId( src.getId() );
		
		// The charset fixes byte layout and offsets: in UTF-8 a non-ASCII character takes several
		// bytes, which shifts every later offset.
		String charSetName = isUseUTF8() ? "UTF-8" : "ISO-8859-1"; 

		if ( src.getFileName() != null ) {
			String fName = src.getFileName(); 
			// A name without any dot gets ".tif" appended, so "scan" becomes "scan.tif" while
			// "scan.pdf" stays as is.
			if ( fName.indexOf( '.' ) < 0 ) {
				fName += ".tif";
			}
			setDocumentFileName( fName ); 
		}else {
			setDocumentFileName( UUID.randomUUID().toString() + ".tif" );
		}

		// The text fragments (field names, field values, words) are written as zero-terminated strings.
		ByteArrayOutputStream textbaos = new ByteArrayOutputStream();
		
		// -------------------- words ------------------------
		
		// build the cpp text block
		List<WordInfo> swords = src.getWords();
		List<com.velrelin.capture.columbus.WordInfo> rwords = new ArrayList<com.velrelin.capture.columbus.WordInfo>();
		
		for (WordInfo wi : swords) {
			// each wi: 
			// text offset --> now
			// page number --> from the source word
			// out bbox (optional/ for image document)
			int offset = textbaos.size();
			
			com.velrelin.capture.columbus.WordInfo rwi = new com.velrelin.capture.columbus.WordInfo();
			destroyOnFinalize(rwi);
			rwi.setTextOffset(offset);
			rwi.setPageNumber(wi.getPageNumber());
			if (wi.getBoundingBox() != null) {
				WSBoundingBoxAdapter bba = new WSBoundingBoxAdapter(wi.getBoundingBox());
				destroyOnFinalize(bba);
				rwi.setBoundingBox(bba);
			}
			// a 0 byte inside a word would terminate it early, so it is replaced by a blank
			String xword = wi.getWord().replace( '\0', ' ' );

			try {
				textbaos.write( xword.getBytes( charSetName ) );
				textbaos.write( 0 );
			} catch (IOException e) {
				log.error("Error occured in build method in WSDocumentAdapter: " + e.getMessage());
			}
			
			rwords.add(rwi);
		}
		
		setDocumentWords( rwords );

		// --------------- pages info ------------------------
		List<PageInfo> spis = src.getPages();
		List<com.velrelin.capture.columbus.PageInfo> rpis = new ArrayList<com.velrelin.capture.columbus.PageInfo>();
		
		if (spis != null) {
			for (PageInfo pi : spis) {
				com.velrelin.capture.columbus.PageInfo rpi = new com.velrelin.capture.columbus.PageInfo();
				destroyOnFinalize(rpi);
				rpi.setRotationAngle(pi.getRotationAngle());
				rpi.setRotationOrigin(pi.getRotationOrigin());
	
				if (pi.getBoundingBox() != null){
					WSBoundingBoxAdapter bba = new WSBoundingBoxAdapter(pi.getBoundingBox());
					destroyOnFinalize(bba);
					rpi.setBoundingBox(bba);
				}
				rpis.add(rpi);
			}
		}
		
		setDocumentPages( rpis );

		// -------------------- fields ---------------------			
		if ((src.getFields() != null) && (decls != null)) {
			List<com.velrelin.capture.columbus.FieldInfo> fields = new ArrayList <com.velrelin.capture.columbus.FieldInfo> ();
			// Keyed by field id, so of several values with the same id only the last is kept.
			Map<Integer, FieldInfo> fieldList = new HashMap<Integer, FieldInfo>();
			for (FieldInfo fi : src.getFields()) {
				fieldList.put(fi.getFieldId(), fi);
			}
			
			// Declarations drive the loop, so source values without a declaration are dropped and
			// record order follows the declarations.
			for (com.velrelin.capture.columbus.ws.FieldDeclaration fd : decls.getAll()) {
				StringBuffer fieldValue = null;
				int pageNumber = 0;

				// A declaration whose constant is "COMPANY" takes the company value, but a source
				// field with the same id replaces it below, even one with an empty value.
				if (src.getCompanyFieldValue() != null) {
					if (StringUtils.equals(fd.getConstant(),"COMPANY")) {
						fieldValue = new StringBuffer(src.getCompanyFieldValue());
					}
				}
				
				if (fieldList.containsKey(fd.getFieldId())) {
					FieldInfo fi = fieldList.get(fd.getFieldId());
					fieldValue = new StringBuffer();
					pageNumber = fi.getPageNumber();
					if (StringUtils.isNotEmpty(fi.getValue())) {
						fieldValue.append(fi.getValue());
					}
				}
				
				if (fieldValue == null) {
					continue;
				}

				// An empty value yields no record.
				if (fieldValue.length() > 0) {
					try {
						com.velrelin.capture.columbus.FieldInfo rfi = new com.velrelin.capture.columbus.FieldInfo();
						destroyOnFinalize(rfi);
						rfi.setFieldId(fd.getFieldId());
						rfi.setPageNumber(pageNumber);
						
						// The field offset points at the name and the text offset at the value
						// after its terminator; with 40 bytes buffered and a 5-byte name they are
						// 40 and 46.
						rfi.setFieldOffset(textbaos.size());
						textbaos.write( fd.asNormalizedName().getBytes( charSetName ) );
						textbaos.write(0);
						
						rfi.setTextOffset(textbaos.size());
						textbaos.write(fieldValue.toString().getBytes( charSetName ));
						textbaos.write(0);
						
						com.velrelin.capture.columbus.BoundingBox rbb = new com.velrelin.capture.columbus.BoundingBox();

						FieldInfo fieldInfo = fieldList.get(fd.getFieldId());
						
						if ( fieldInfo != null ) {
							com.velrelin.capture.columbus.ws.BoundingBox location = fieldInfo.getLocation();

							if ( location != null ) {
								rbb = new com.velrelin.capture.columbus.BoundingBox(location.getLeft(), location.getTop(), location.getRight(), location.getBottom());
							}
						}
						
						destroyOnFinalize(rbb);
						rfi.setBoundingBox(rbb);
						
						fields.add(rfi);
					}
					catch (Exception e) {
						// A failing field is left out and the loop goes on; bytes already written
						// for it stay in the buffer.
						log.error("Field " + fd.getFieldId() + " is left out of the document: " + e);
					}
				}
			}

			setDocumentFields( fields );
		}

		// ---------------------------------------------------
		setDocumentTextCpp( textbaos.toByteArray() );
	}
	
	/**
	 * Cuts each word from its offset to the next 0 character and prints "box: word" per line; a
	 * word without a box prints "null", and one with no terminator after it is skipped.
	 */
	public String getWordListAsText() 
	{
		StringBuilder sb = new StringBuilder();
		String text = getDocumentText();
		
		for (com.velrelin.capture.columbus.WordInfo wi : getDocumentWords()) {
			int cursor = wi.getTextOffset();
			int end = text.indexOf(0, cursor);
			
			if (end > -1) {
				String word = text.substring(cursor, end);
				sb.append(String.valueOf(wi.getBoundingBox()) + ": " + word + "\n");
			}
		}
		
		return sb.toString();
	}
}
