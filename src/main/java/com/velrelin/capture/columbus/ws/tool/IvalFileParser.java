package com.velrelin.capture.columbus.ws.tool;

import com.velrelin.capture.columbus.ws.BoundingBox;
import com.velrelin.capture.columbus.ws.FieldDeclaration;
import com.velrelin.capture.columbus.ws.FieldInfo;
import com.velrelin.capture.columbus.ws.impl.FieldDeclarationSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Parsing of IVAL files
 * 
 */

public class IvalFileParser
{
    /**
     * Parses the given IVAL file into a list of FieldInfo structures.
     * 
     * @param decls the field declarations for check
     * @param iv the value of the IVAL file
     * @return the list of FieldInfo segments
     */
    
    public static List<FieldInfo> parse
    (FieldDeclarationSet decls,
     String iv)
    {
        // Defaults to checking each field type against its declaration.
        return parse (decls, iv, true);
    }
    
    /**
     * Parses the given IVAL file into a list of FieldInfo structures.
     * 
     * @param decls the field declarations for check
     * @param iv the value of the IVAL file
     * @param analyzeType whether the field types must match the declarations
     * @return the list of FieldInfo segments
     */
    
    public static List<FieldInfo> parse
    (FieldDeclarationSet decls, 
     String iv,
     boolean analyzeType)
    {
        List<FieldInfo> fis = new ArrayList<FieldInfo>();
        
        // Each CR and each LF is a separator, and runs of them merge, so CRLF endings and blank
        // lines yield no empty entries. iv must not be null, since split returns null for it.
        String[] lines = StringUtils.split(iv, "\r\n");
        for(String line : lines)
        {
            // Expected layout is name, type, value and an optional position, separated by tabs.
            // Empty fields are kept, and because of the limit of 4 any further tabs stay inside
            // the position.
            String[] fields = StringUtils.splitPreserveAllTokens(line, "\t", 4);
            if(fields.length >= 3)
            {
                String fn = fields[0];
                String tv = fields[1]; 
                String fv = fields[2];  
                // Lines naming undeclared fields are skipped.
                FieldDeclaration fd = decls.get(fn);
                if(fd != null)
                {
                    // A mismatch aborts the whole parse; no partial list is returned.
                    if(analyzeType && tv.equals(fd.getType()) == false)
                    {
                        throw new RuntimeException
                        ("type mismatch for field " + fn + " - declared: " + fd.getType() + ", found: " + tv);
                    }   
                        
                    // company constant fields go to the top of the list
                    boolean isConst = fd.getConstant() != null && fd.getConstant().equals("COMPANY");
                    
                    FieldInfo fi = new FieldInfo();
                    fi.setFieldId(fd.getFieldId());
                    fi.setValue(fv);
                    
                    if(fields.length == 4)
                    {
                        String posString = fields [3];
                        // Adjacent commas merge, and any extra commas stay in the fifth token. The
                        // page number must parse: a failure here propagates, unlike bad
                        // coordinates below, which only skip the location.
                        String[] posData = StringUtils.split(posString, ",", 5);
                        
                        fi.setPageNumber(Integer.parseInt(posData[0].trim()));
                        
                        if(posData.length == 5)
                        {
                            try
                            {
                                fi.setLocation
                                (new BoundingBox (Integer.parseInt(posData[1].trim()),
                                                  Integer.parseInt(posData[2].trim()),
                                                  Integer.parseInt(posData[3].trim()),
                                                  Integer.parseInt(posData[4].trim())));
                            }
                            catch(NumberFormatException e)
                            {
                            }   
                        }
                    }
                    else
                    {
                        // No position column means page -1 and an empty box.
                        fi.setPageNumber(-1);
                        fi.setLocation(new BoundingBox());
                    }
                    
                    // Each constant field is inserted at the front, so constants end up ahead of
                    // the rest in reverse file order, e.g. C1, A, C2 gives C2, C1, A.
                    if(isConst && fis.size() > 0)
                    {
                        fis.add(0, fi);
                    }
                    else
                    {
                        fis.add(fi);
                    }
                }
            }
        }
        
        return fis;
    }
}
