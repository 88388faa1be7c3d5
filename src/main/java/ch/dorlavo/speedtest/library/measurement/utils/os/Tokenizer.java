package ch.dorlavo.speedtest.library.measurement.utils.os;

public class Tokenizer {
	private Tokenizer() {
	}
	
	/**
     * Splits a string around instances of a supplied separator character.
     * There is no regex matching.
     *
     * @param subjectString
     *            the string to split
     * @param delimiter
     *            the character to match
     * @return the non-empty trimmed tokens, or null if subjectString is null
     */

    public static String[] split(String subjectString,char delimiter) {
        String ret[] = null;
        if (subjectString != null) {
        	int from = -1;
            int to = subjectString.indexOf(delimiter, from + 1);
            
	        StringArray v = new StringArray();
	        while (to >= 0) {
	        	// Adjacent delimiters yield no token, and tokens blank after trimming are dropped
	        	// too. For example, "a,,b , " split on ',' gives ["a", "b"].
	        	if (to != from + 1) {
	                String s = subjectString.substring(from + 1, to).trim();
	                if(!(s.length() == 0))
	                	v.add(s);
	            }
	        	from = to;
	            to = subjectString.indexOf(delimiter, from + 1);
	        }
	        // last token
	        String s = subjectString.substring(from + 1).trim();
	        if (!(s.length() == 0))
	        	v.add(s);
            ret = v.toArray();
        }
        return ret;
    }
}
