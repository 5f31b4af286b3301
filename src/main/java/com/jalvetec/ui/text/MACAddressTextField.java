/*
 * Text field whose document reformats typed or pasted input, as it arrives, into upper-case hex
 * pairs separated by colons in an xx:xx:xx:xx:xx:xx layout. The document drops non-hex characters
 * and adds colons at fixed lengths, and getMacAddress and isMacValid hand the finished text to MAC
 * for parsing.
 */
package com.jalvetec.ui.text;

import com.jalvetec.util.MAC;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Enforces perfect MAC addresses.
 * 
 * Valid format is xx:xx:xx:xx:xx:xx.
 * 
 */
public class MACAddressTextField extends JTextField {
	public MACAddressTextField() {
		super();
	}

	public MACAddressTextField(int columns) {
		super(columns);
	}

	/**
	 * Document lengths after which a colon is added; the array must stay sorted because it is
	 * searched with Arrays.binarySearch.
	 */
	private final static int[] positions = { 2, 5, 8, 11, 14 };

	protected Document createDefaultModel() {
		return new MACAddressDocument();
	}

	static class MACAddressDocument extends PlainDocument
	{
		/**
		 * Seventeen characters is six pairs plus five colons.
		 */
		int MAX_LEN = 17;
		
        public void insertString( int offset,
                String  text,
                AttributeSet attr ) throws BadLocationException
        {

            if ( text == null )
            {
                return;
            }
            else if ( text.length()==0 )
            { 
                return;
            }
            // Make sure the text we're inserting won't throw us over the limit
            else if ( (text.length()+getLength()) > MAX_LEN )
            {
                return;
            }
            else 
            {
                StringBuffer buf = new StringBuffer();
                
                String currentText = this.getText(0, offset ); 
                // Puts back a missing separator when the text before the insertion point ends in a
                // pair with no colon after it, e.g. inserting "E" after "AB:CD" gives "AB:CD:E".
                if(currentText.length()>2)
                {
                	int lastColon = currentText.lastIndexOf(":");
                	if(lastColon < currentText.length() - 2 )
                	{
                		buf.append(":");
                	}	
                }
                
                
                char[] chars = text.toCharArray();
                
                for(int i=0; i<chars.length; i++)
                {
                	if(Pattern.matches("[0-9A-Fa-f]",chars[i]+""))
                	{
                		char c = Character.toUpperCase(chars[i]);
                		buf.append(c);
                        // Checks the length this insertion would bring the document to. Typing "a"
                        // and then "b" into an empty field inserts "A" and then "B:", because the
                        // second character reaches length 2.
                        if(Arrays.binarySearch(positions,buf.toString().length()+getLength())> -1)
                            buf.append(":");
                	}	
                }
	        	
                super.insertString( offset, buf.toString(), attr );
            }
        }
	}

	public MAC getMacAddress() {
		return new MAC(getText());
	}

	/**
	 * Any exception thrown by the MAC constructor is caught and reported as false.
	 */
	public boolean isMacValid() {
		boolean valid = true;
		try
		{
			new MAC(getText());
		}
		catch(Exception e)
		{
			valid = false;
		}
		return valid;
	}
}
