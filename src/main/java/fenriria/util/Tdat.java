/*
 * Parses a line-based text file into labelled byte records and serves each record's label, bytes
 * and flag by index. loadFile collects bytes in one scratch buffer. At each new "[" header, or at
 * the end of input, it hands them to addData, which copies them into a record and raises mIndex,
 * the count the getters check. Calling loadFile again appends to the records already held.
 */
package fenriria.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * the class Tdat loads and stores a test data file.
  *
  */

public class Tdat {

    /**
    * This method returns the current number of elements in the data vector.
     */
    public int sizeOf () {
		return mIndex;
    }

    /**
     * This method returns the name of the current test data file.
     */
     public String fileName () {
    	 return mFileName;
     }

    class TestData {
		public TestData (String label, byte[] data, int flag) {
			mLabel = label;
			mData = data;
			mFlag = flag;
		}

		public String getLabel () {
		    return mLabel;
		}

		public byte[] getData () {
		    return mData;
		}

		public int getFlag () {
			return mFlag;
		}

		private String mLabel;
		private byte[] mData;
		private int mFlag;
    }

    private Vector mData = new Vector(32,32);
    private int mIndex = 0;
    private String mFileName = "";

    public String getLabel (int index) {
		// An index at or past the record count yields null here and 0 from getFlag.
		if ( index < mIndex ) {
		    return ((TestData)(mData.elementAt(index))).getLabel();
		} else {
		    return null;
		}
	}

    public byte[] getData (int index) {
		if ( index < mIndex ) {
		    return ((TestData)(mData.elementAt(index))).getData();
		} else {
		    return null;
		}
	}

    public int getFlag (int index) {
		if ( index < mIndex ) {
		    return ((TestData)(mData.elementAt(index))).getFlag();
		} else {
		    return 0;
		}
	}

    /**
     * Returns the total record count after loading, or 0 on IOException. Records added before the
     * failure stay, and the file name is not updated.
     */
    public int loadFile (String name) {
		BufferedReader tdat = null;
		StringTokenizer strings;
		String dataString, thisLabel = null;
		byte[] buffer = new byte[8192];
		int ii, jj = 0, thisFlag = 0;

		try {
	    	tdat = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(name))));
		    while ( (dataString = tdat.readLine()) != null ) {
				if ( dataString.startsWith("]") ) {
				    break;
				} else if ( dataString.startsWith("#") ) { /* comment line */
				} else if ( dataString.startsWith("[") ) {
     				// A pending record is flushed only if it has bytes, so a header with no data
     				// lines adds nothing.
     				if ( jj > 0 ) {
						addData(thisLabel, buffer, jj, thisFlag);
						jj = 0;
						thisFlag = 0;
	    			}
		    		ii = dataString.indexOf(']'); // index of the ] terminator.
		    		thisLabel = dataString.substring(1, (ii < 0 ? dataString.length() : ii)).trim();
		    		ii = thisLabel.indexOf('{'); // index of the { flag delimiter.
		    		// jj briefly holds the '}' index. The flag is read only when '{' is not the
		    		// first character and at least two characters sit between the braces; for
		    		// example, "name {1F}" gives flag 31 and label "name".
		    		if ( ii > 0 && (jj = thisLabel.indexOf('}')) > 0 && ii < jj-2 ) { // check format.
		    			thisFlag = convert(thisLabel.substring(ii+1, jj).trim());
		    			thisLabel = thisLabel.substring(0, ii).trim();
		    		}
		    		// jj must return to zero here, since from now on it counts bytes for the new
		    		// record.
		    		jj = 0; // reset to zero
				} else {
					// Bytes read before any header are stored under a null label.
					strings = new StringTokenizer(dataString, " ,\t\n", false);
					while ( strings.hasMoreTokens() ) {
						if ( (dataString = strings.nextToken()).startsWith("#") ) { break; }
						else if ( dataString.startsWith("\"") ) {
					    	// A quoted token contributes every character between its first and
					    	// last, each cast to a byte.
					    	for ( ii = 1; ii < dataString.length() - 1; ii++ ) {
								buffer[jj++] = (byte)(dataString.charAt(ii));
					    	}
						} else {
							buffer[jj++] = (byte)(convert(dataString));
						}
					}
				}
		    }

		    if ( jj > 0 ) { addData(thisLabel, buffer, jj, thisFlag); }
		    tdat.close();
		} catch ( IOException e ) {
	    	if ( tdat != null ) { 
				try { tdat.close(); } catch ( IOException f ) {} 
			}
		    return 0;
		}

		mData.trimToSize();
		mFileName = name;
		return mIndex;
    }

    /**
     * Copying keeps stored records from sharing the scratch buffer, which the next record
     * overwrites.
     */
    private byte[] newByteArray (byte[] oldArray, int length) {
		byte[] newArray = new byte[length];

		for ( int ii = 0; ii < length; ii++ ) {
	    	newArray[ii] = oldArray[ii];
		}

		return newArray;
    }

    private void addData (String label, byte[] buffer, int length, int flag) {
		mData.addElement(new TestData(label, newByteArray(buffer, length), flag));
		mIndex++;
    }

    /**
     * Tokens default to hex, "0x" also means hex and "0%" means binary. So "10" gives 16, "0%101"
     * gives 5, and unparsable text gives 0.
     */
    private int convert (String string) {
		int radix = 16, result = 0;

		if ( string.startsWith("0x") || string.startsWith("0X") ) {
	    	string = string.substring(2);
		} else if ( string.startsWith("0%") ) {
	    	string = string.substring(2);
	    	radix = 2;
		}

		try {
	    	result = Integer.parseInt(string, radix);
		} catch ( NumberFormatException e ) {};

		return result;
    }

}
