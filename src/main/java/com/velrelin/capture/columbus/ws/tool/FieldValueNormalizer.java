package com.velrelin.capture.columbus.ws.tool;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Field Value Normalizer (for <em>int</em>, <em>amount</em> and <em>date</em> fields). <BR><BR>
 * 
 * For <em>int</em> and <em>amount</em> field types this normalizer will attempt to extract
 * a reasonable amount from the field value. <BR><BR>
 * 
 * For <em>date</em> fields this normalizer will attempt to extract a date from the field 
 * value, and convert it into "yyyyMMdd" (ISO 8601) format. 
 */

public class FieldValueNormalizer
{
    /**
     * Creates a new instance of this FieldValueNormalizer
     * 
     */
    
    public FieldValueNormalizer()
    {}
    
    /**
     * Normalizes a value of the given field type
     * 
     * @param      fieldType the type of the field (e.g. <em>int</em>, <em>amount</em>, etc.)
     * @param      fieldValue the field value
     * @return     the normalized field value, or the field value itself for other types
     */
    
    public static String tryNormalize
    (String fieldType, String fieldValue)
    {
        // fieldType must not be null. Matching is exact and case-sensitive, so a type such as
        // "Amount" falls through and the value is returned as is.
        if(fieldType.equals("amount")){
            return tryNormalizeAmount(fieldValue);
        }
        else if(fieldType.equals("int")){
            return tryNormalizeInt(fieldValue);
        }
        else if(fieldType.equals("date")){
            return tryNormalizeDate(fieldValue);
        }
        else {
            return fieldValue;
        }
    }
    
    /**
     * Tries to extract a reasonable <em>int</em> amount from the given field value.
     *
     * @param fieldValue the value of the field 
     * @return the field value normalized into the <em>1234567890</em> format
     */
    
    public static String tryNormalizeInt
    (String fieldValue)
    {
        String retVal = "";
        
        try
        {
            // Surrounding blanks and leading zeros disappear, e.g. " 007 " becomes "7". A null
            // value throws here and is not caught.
            long l = Long.parseLong(fieldValue.trim());
            retVal = Long.toString (l);
        }
        catch(NumberFormatException e)
        {
            // Anything that does not parse, including numbers beyond the long range, comes back
            // untrimmed and unchanged.
            retVal = fieldValue;
        }
        
        return retVal;
    }
    
    /**
     * Tries to extract a reasonable dollar amount from the given field value.
     *
     * @param fieldValue the value of the field 
     * @return the field value normalized into the <em>0123456.78</em> format
     */
    
    public static String tryNormalizeAmount(String fieldValue)
    {
        int l = 0;
        // the number of digits
        int left = 0;
        // the number of separators
        int seps = 0;
        // the number of digits after the last separator
        int right = 0;
        // set once a separator has been found
        int sep = 0;
        // the local value of the field as a number
        double d = 0;
        // Becomes 10 to the power of the digits seen since the last separator, and is used as the
        // divisor that puts the decimal point there.
        double mult = 1;
        
        // Digits from all groups are joined into d, e.g. "1,234.56" gives d = 123456, right = 2,
        // mult = 100 and seps = 2. Other characters such as '$' or '-' are skipped, so the result
        // is never negative. An empty value ends with d == 0 and is returned unchanged.
        for(int i = 0; i<fieldValue.length(); i++)
        {
            char c = fieldValue.charAt(i);
            
            switch(c)
            {
            case ',':
            case '.':
            case '/':
            case ';':
            case '^':
                // All five separator characters count the same; only the last one decides where
                // the decimal point goes.
                sep = 1;
                mult = 1;
                right = 0;
                seps++;
                break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
                d *= 10;
                // for display purposes build a reduntant local variable
                // that shows the cents as an integer
                l *= 10;
                d += (c - '0');
                l += (c - '0');
                left++;
                // right also counts digits when no separator was seen, so a plain "12345" exceeds
                // the limit below and is returned unchanged, while "123" becomes "123.00".
                right++;
                if(sep > 0)
                {
                    mult *= 10;
                }
                break;
            default:
                // digits that are all zeros and followed by another
                // character are not counted
                if(left > 0 && d == 0)
                {
                    left = 0;
                }
                break;
            }
        }
        
        // more than two digits after the last of several separators
        // is probably not a $ amount
        if(right > 2 && seps > 1)
        {
            return fieldValue;
        }
        
        // more than three digits in the last group is not an amount
        if(right > 3)
        {
            return fieldValue;
        }
        
        if(d == 0)
        {
            // "0" and "000" are returned unchanged, while "0.00" becomes "0.00".
            if(left < 2 || sep == 0)
            {
                // keyed in value appears to be some random zeroes, 
                // or a single 0, or is a word sequence
                return fieldValue;
            }
            else
            {
                // the keyed in value appears to be a sequence of 00000.00000, 
                // lets go on and assume 0
                left = -1;
            }
        }
        
        // right is at most 3 here. Exactly three digits after a separator are read as a thousands
        // group, so "1,234" becomes "1234.00" while "12,34" becomes "12.34". With left == -1 the
        // value stays 0.
        if(left > 0 && sep > 0 && right < 3)
        {
            d = d / mult; 
        }
        
        // US symbols with no grouping give a plain "1234.50" form with exactly two decimals,
        // whatever the default locale.
        NumberFormat f = NumberFormat.getInstance(Locale.US);
        f.setGroupingUsed(false);
        f.setMinimumFractionDigits(2);
        f.setMaximumFractionDigits(2);

        String retVal  = f.format(d);
        
        return retVal;
    }
    
    // map of month names per locale
    
    private static Map<Locale, Map<String, Integer>> monthMaps
    = new HashMap<Locale, Map<String, Integer>>();
    
    /**
     * Builds the lower-case month-name lookup for a locale once and caches it. The cache is a
     * plain HashMap, so callers hold the monthMaps lock, as the only caller does.
     */
    private static Map<String, Integer> getMonthMap(Locale l)
    {
        Map<String, Integer> m = monthMaps.get(l);
        if(m == null)
        {
            m = new HashMap<String, Integer>();
            
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(l);
            
            // Indices 0 to 11 become months 1 to 12. Full and short names map to the same number,
            // e.g. "january" and "jan" both give 1 in English.
            for(int i = 0; i<12; i++)
            {
                m.put(symbols.getMonths()[i].toLowerCase(), (i + 1));
                m.put(symbols.getShortMonths()[i].toLowerCase(), (i + 1));
            }
            
            monthMaps.put(l, m);
        }                     
        
        return m;
    }
    
    /**
     * Tries to extract a date from the given field value.
     *
     * @param fd the value of the field 
     * @return the field value normalized into the <em>yyyyMMdd</em> format (as close to 
     * ISO 8601 as we can safely do), or the field value itself
     */
    
    public static String tryNormalizeDate(String fd)
    {
        // do some basic processing on a value of a date field to see if you can convert
        // if to ISO 8601
        
        String[] parts = fd.split("\\W");
        
        // what month (if any found)
        int month = -1;
        // what day (if any found)
        int day = -1;
        // what year (if any found)
        int year = -1;
        
        // a list of possible MM positions
        List<Integer> posMM = new ArrayList<Integer>();
        // a list of possible dd positions
        List<Integer> posdd = new ArrayList<Integer>();
        // a list of possible yyyy positions
        List<Integer> posyyyy = new ArrayList<Integer>();
        
        // true when the value contains no '-'; then the year is
        // determined after month and day
        boolean looksLikeType0 = fd.indexOf('-') >= 0 ? false : true;
        
        // basic check of the position of year, month and day
        int[] values = new int[3];
        
        // where are we in respect to the position inside the actual fd
        // possible values are -1 to 2
        int jj = -1;
        
        // operate on all possible elements that came from fd
        for(int n = 0; n<parts.length; n++)
        {
            // do not process empty strings (they may indicate spaces)
            if(parts[n].length() <= 0)
            {
                // Consecutive or leading delimiters, as in "12 / 05", leave empty parts; these do
                // not use up one of the three positions.
                continue;
            }
            
            // you cannot have more than 3 parts for date, ever, end of processing
            jj++;
            // A value like "Mon 12 Jan 2020" has four parts and comes back unchanged.
            if(jj > 2)
            {
                return fd;
            }
            
            // assume it is a number
            int v = 0;
            
            // v becomes -1 at the first non-digit and the loop stops, so a part like "5th" is then
            // looked up as a month name.
            for(int l = 0; l<parts[n].length() && v > -1; l++)
            {
                char c = parts[n].charAt(l);
                
                if(Character.isDigit(c))
                {
                    v = (v * 10) + Character.digit(c, 10);
                }   
                else
                {
                    v = -1;
                }
            }
                        
            // if there is no numeric value, look for name of a month
            if(v == -1)
            {
                // it is not a number
                String s = parts[n].toLowerCase();
                // make sure lookup and its potential update are synchronized
                synchronized(monthMaps)
                {
                    // The default locale is tried first. The first locale whose names contain the
                    // token decides the month.
                    Locale[] ls = {Locale.getDefault(), 
                                   Locale.ENGLISH, 
                                   Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN, 
                                   new Locale("EN")
                    }; 
                    
                    // follow some logical precedence order on what might
                    // be the geography for locale.
                    for(Locale l : ls)
                {
                       Map<String, Integer> monthMap = getMonthMap(l);
                       Integer m = monthMap.get(s);
                       if(m != null)
                       {
                           v = m;
                           // A month name fixes its position as the month only; it never becomes a
                           // day or year candidate.
                           values[jj] = m;
                           posMM.add(jj);
                           break;
                       }
                    }
                }
            }
            else
            {
                // the number extracted can be converted into some 
                // kind of month, day or year              
                values[jj] = v; 
                
                // A number may be a candidate for several roles, and 0 is a candidate for none. A
                // year is only considered at the first or last position, so "2020" in the middle
                // has no role.
                if(v >= 1 && v <= 12)
                {
                    posMM.add(jj);
                }
                
                if(v >= 1 && v <= 31)
                {
                    posdd.add(jj);
                }
                
                if(v >= 1 && v <= 2100 && (jj == 0 || jj == 2))
                {
                    posyyyy.add(jj);
                }
            }
            
            // An unknown word aborts the conversion.
            if(v == -1)
            {
                // neither a number nor a month name
                return fd;
            }
        }

        // if the list of possible yyyy matches the possible MM or dd
        // then last chance to abort
        if(posdd.size() > 0 && posMM.size() > 0 && posyyyy.size() > 0)
        {
            // if ONLY and EXACTLY ONE possible location for yyyy, remove same place from 
            // dd and MM
            if(posyyyy.size() == 1)
            {
                // Each remove takes the position away from the other roles, so a role with a
                // single candidate claims that position.
                remove(posyyyy.get(0), posdd, posMM);
            }
            
            // if ONLY AND EXACTLY one possible location for MM, remove same place from 
            // yyyy and dd
            if(posMM.size() == 1)
            {
                remove(posMM.get(0), posdd, posyyyy);                        
            }

            if(posdd.size() == 1)
            {
                remove(posdd.get(0), posMM, posyyyy);                        
            }
            
            // yyyy-MM-dd, we will know the year
            if(looksLikeType0 == false && posyyyy.size() > 0)
            {
                 // When a '-' is present the year is taken first, so "2020-05-12" resolves to year
                 // 2020, month 5, day 12.
                 year = values[posyyyy.get(0)];
                 remove(posyyyy.get(0), posdd, posMM);                 
            }
            
            // if this is still unknown by some chance, it better be the one 
            // clear cut one left over
            if(posMM.size() > 0)
            {
                 // With several candidates the first position wins, and month is taken before day.
                 // "12/05/2020" gives MM = [0,1], dd = [0,1] and yyyy = [0,2], resolving to month
                 // 12, day 5, year 2020.
                 month = values[posMM.get(0)];
                 remove(posMM.get(0), posdd, posyyyy);                 
            }
            
            if(posdd.size() > 0)
            {
                 day = values[posdd.get(0)];
                 remove(posdd.get(0), posyyyy, posMM);                 
            }
            
            // without '-', the year is whatever position is left
            if(looksLikeType0 == true && posyyyy.size() > 0)
            {
                 year = values[posyyyy.get(0)];
                 remove(posyyyy.get(0), posdd, posMM);                 
            }
            
            // if still have day, month and year unknown, abort
            if(year == -1 || month == -1 || day == -1)
            {
                // Any role left unfilled means the value is returned unchanged.
                return fd;
            }
        }
        else
        {
            // At least one candidate for each role is required.
            return fd;
        }

        // if we know day, month and year, then just pad it        
        NumberFormat yyyy = NumberFormat.getIntegerInstance();
        yyyy.setGroupingUsed(false);
        yyyy.setMinimumIntegerDigits(4);
        
        NumberFormat mmdd = NumberFormat.getIntegerInstance();
        mmdd.setGroupingUsed(false);
        mmdd.setMinimumIntegerDigits(2);
        
        // Years below 1000 are read as short years: 0 to 29 get 2000 added and 30 to 999 get 1900
        // added, e.g. 99 becomes 1999.
        if(year < 1000)
        {
            if(year < 30)
            {
                year += 2000;
            }
            else
            {
                year += 1900;
            }
        }
        
        // Month and day are padded to two digits and the year to four, e.g. 2020, 5, 12 gives
        // "20200512".
        String ans = yyyy.format(year) + mmdd.format(month) + mmdd.format(day);
        
        return ans;
    }
    
    /**
     * pos is an Integer, so List.remove(Object) removes that position value, not the element at
     * that index. An int parameter would turn this into removal by index. Values not in a list are
     * ignored.
     */
    private static void remove(Integer pos, 
                               List<Integer> l1, 
                               List<Integer> l2)
    {
        l1.remove(pos);
        l2.remove(pos);
    }
}
