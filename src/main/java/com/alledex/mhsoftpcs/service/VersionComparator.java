package com.alledex.mhsoftpcs.service;

import java.util.Comparator;

/**
 * Raw Comparator: both arguments must be Strings or the casts throw ClassCastException. A null is
 * rejected by VersionParser.
 */
public class VersionComparator implements Comparator {
	   /**
     * Returns true if both versions compare as equal.
     *
     * @returns true if versions are the same.
     */
    public boolean isSameVersion(Object thisObject,Object anotherObject) {
        // Equality follows compare, so "1.2" and "1.2.0" count as the same version.
        return (this.compare(thisObject, anotherObject) == 0);
    }

    /*
     * Two versions are compared numerically, component
     * by component, and by any supplement. If one version string
     * is longer than another, then the zeroes are added.
     *
     * @parameters
     * object1 and object2 are non-null strings like "3.1.2.1"
     */
    @Override
    public int compare(Object object1,Object object2){
    	String version1 = (String)object1;
    	String version2  = (String)object2;
        VersionParser eCompared = new VersionParser(version1);
        VersionParser eComparing = new VersionParser(version2);

        //Loop while there are components in both version strings
        while (eCompared.next()){
            if (eComparing.next()){
                //Compare the numeric portions of the components
                int myversionnumber  = eCompared.getNumber();
                String myversionstring = eCompared.getSegment();

                int otherversionnumber  = eComparing.getNumber();
                String otherversionstring = eComparing.getSegment();

                if (myversionnumber < otherversionnumber){
                    return -1;
                }
                else if (myversionnumber > otherversionnumber){
                    return 1;
                }

                // A component without a suffix sorts after one with a suffix, so "1.2" is later
                // than "1.2b".
                boolean myNoString = myversionstring.length() == 0;
                boolean otherNoString = otherversionstring.length() == 0;

                if (myNoString && otherNoString){
                    continue;// Both are empty, that's equal
                }
                else if (myNoString){
                    return 1;//I have no string, other has, I'm later
                }
                else if (otherNoString){
                    return -1;//I have a string, other hasn't, I'm earlier
                }

                // both are non-empty, compare the Strings
                int stringComparison = myversionstring.compareTo(otherversionstring);

                // Suffixes compare by String.compareTo, which is case-sensitive, so the result may
                // be any non-zero int, not only -1 or 1.
                if (stringComparison != 0){
                    return stringComparison;// I'm different than other
                }
            }
            else{
                // I have something left over not in other
                // This is the "1.2.1" compared to "1.2" case
                // but also compares "1.2.a" to "1.2"
                do{
                    // Trailing components count only if they are non-zero or have a suffix.
                    // "1.2.0" equals "1.2", and "1.2.a" is later than "1.2", although "1.2a" is
                    // earlier.
                    int number = eCompared.getNumber();
                    String text = eCompared.getSegment();

                    if (number != 0 || text.length() != 0){
                        return 1;//I have a component with a value
                    }
                }
                while(eCompared.next()); // skip remaining "empty" components

                //No more non-empty components left, all identical.
                return 0;
            }
        }

        // The other version might still have something left
        // "1.2" compared to "1.2.1"
        if (eComparing.next()){
            do{
                int number = eComparing.getNumber();
                String text = eComparing.getSegment();

                if (number != 0 || text.length() != 0){
                    return -1;//Other version has a component with a value
                }
            } while (eComparing.next());// skip remaining "empty" components

            //No more non-empty components left, all identical.
            return 0;
        }
        else{
            //Both version strings have run out of components, they must be identical
            return 0;
        }
    }

    /**
     * Helper class to iterate through version numbers.
     */
    public class VersionParser{

        private final String versionString;
        private int position;
        private boolean numeric;
        private int number;
        private String segment;
        private final int length;

        /**
         * Initialize this parser to parse a new version string<br />
         * <strong>version</strong> The new version string
         */
        public VersionParser(String version) {
            if (version == null){
                throw new IllegalArgumentException("versionString is null");
            }
            this.versionString = version;
            length = version.length();
        }
        /**
         * Returns the number of the current numeric component
         *
         * @return The number of the current numeric component
         */
        public int getNumber(){
            return this.number;
        }
        /**
         * Returns the current string component
         *
         * @return the text following the number in the current component
         */
        public String getSegment(){
            return this.segment;
        }
        /**
         * Returns true if the last call to next() parsed a component
         *
         * @return true if a component was parsed
         */
        public boolean isNumeric(){
            return this.numeric;
        }
        /**
         * Parse the next component of the version string.
         * The components can be empty.
         *
         * @return true if a component was parsed
         */
        public boolean next(){
            // Reset the component data, so we can detect if we didn't parse anything
            number = 0; segment = "";numeric = false;
            // An empty string yields no components, so "" compares equal to "0". A trailing dot
            // adds none either, so "1." reads like "1".
            if(position >= length){
                return false; // No more data
            }
            // numeric is true for every parsed component, even one with no digits.
            numeric = true;
            //Parse as many digits as we can find for the number
            while (position < length){
                char c = versionString.charAt(position);

                if (c < '0' || c > '9'){
                    break;
                }
                // Only leading digits form the number: "10b" gives 10 with segment "b", and "b"
                // gives 0 with segment "b".
                number = number * 10 + (c - '0');
                position++;
            }
            //Take everything up to the next '.' as the segment
            int segmentStart = position;
            while (position < length){
                char c = versionString.charAt(position);

                if (c == '.'){
                    break;
                }
                position++;
            }
            segment = versionString.substring(segmentStart, position);
            // Skipping the dot here means "1..2" yields an empty middle component that reads as 0.
            if (position < length){
                position++; //Skip the '.'
            }
            return true;
        }
    }
}
