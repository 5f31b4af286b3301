/*
 * Single-line Swing text field whose document checks each insertion against the field type chosen
 * at construction: bounded free text, digits, dotted IPv4 addresses or masks, digit-and-comma
 * phone numbers, colon- or dot-separated hex MAC addresses, or a number within a min/max range.
 * JTextFieldLimit.insertString runs the per-keystroke checks, which accept partial input; on
 * failure it beeps and drops the text. When focus leaves an enabled, editable field of IP,
 * MASK_IP, MAC or range type, SymFocus runs a stricter whole-value check. If that check fails,
 * SymFocus restores the last value passed to setText, which setText records in setValue.
 */
package com.jalvetec.ui.text;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class WsTextField4Editor extends JTextField 
{
   /**
    * Field type codes, passed to the constructor and compared in insertString and focusLost;
    * STRICKED_NUMERIC is set by the range constructor.
    */
   public static final int TEXT = 1;
   public static final int NUMERIC = 2;
   public static final int IP = 3;
   public static final int MASK_IP = 4;
   public static final int PHONE = 5;
   public static final int MAC = 6;
   public static final int STRICKED_NUMERIC = 0xFFFF;
   /**
    * Last value given to setText, restored by focusLost when the finished entry fails its check;
    * null until setText is first called.
    */
   private String setValue;
   private int type;
   /**
    * Range bounds for the STRICKED_NUMERIC whole-value check on focus loss; the document keeps its
    * own copy for the per-keystroke checks.
    */
   private int minValue, maxValue;
   
   private SymFocus aSymFocus = new SymFocus();

   private int[] ipToInt(String s) 
   {
       int errInt = 65535;
       int ip[] = new int[4];

       for (int i=0; i<4; i++) ip[i] = -1;

       try {
           char[] chars = s.toCharArray();
           int j = 0, start = 0;
           for(int i=0; i<chars.length; i++) {
               if (chars[i] != '.') {
                   if(chars[i] <'0' || chars[i] > '9') {
                       Toolkit.getDefaultToolkit().beep();
                       ip[j] = errInt;
                       return ip;
                   }
                   if (ip[j] == -1) ip[j] = 0;
                   // chars[i] - 48 turns the ASCII digit into its value, so "19" builds 1, then
                   // 1*10+9 = 19.
                   ip[j] = ip[j]*10 + (chars[i] - 48);

                   // start marks the first character of the current octet; "01" fails here because
                   // its octet starts with '0' and has a second digit.
                   if(i > start) { //more than 1 digit
                       if(chars[start] == '0') { //digit starts with '0'
                           ip[j] = errInt;
                           return ip;
                       }
                   }
               } else {
                   j++;
                   start = i + 1;
                   // j counts the dots seen; a fourth dot would begin a fifth octet.
                   if (j > 3) { //not more than 3 "."
                       ip[0] = errInt;
                       return ip;
                   }
                   if (i == 0) {
                       ip[0] = errInt;
                       return ip;
                   }
                   // A dot just before this dot means an empty octet, as in "1..2".
                   if ((i > 0) && (j > 0)) {
                       if (s.substring(i-1, i).equals(".")) {
                           ip[0] = errInt;  //"." can't be used in continuum
                           return ip;
                       }
                   }
               }
           }
           return ip;
       } catch (Exception e) {
           ip[0] = errInt;
           return ip;
       }
   }

   /**
    * Per-keystroke IP check: -1 (octet not yet typed) passes, so unfinished addresses are allowed.
    * The first and last octets may not be 0, and every octet must be below 255.
    */
   private boolean verifyIP(String s) 
   {
       s = s.trim();
       int[] ip = ipToInt(s);
       for(int i=0;i<4;i++) {
           if(i == 0 || i == 3) {
               if(ip[i] == 0) {
                   return false;
               }
           }
           if(ip[i]<-1 || ip[i]>= 255) {
               return false;
           }
       }
       return true;
   }

   private boolean verifyMaskIP(String s) 
   {
       s = s.trim();
       int[] ip = ipToInt(s);
       for(int i=0;i<4;i++) {
           if(ip[i]<-1 || ip[i] > 255) {
               return false;
           }
       }
       return true;
   }

   /**
    * Whole-value IP check used on focus loss: unlike verifyIP it rejects -1, so all four octets
    * must be present.
    */
   private boolean verify_entireIP(String s) 
   {
       s = s.trim();
       int[] ip = ipToInt(s);
       for (int i=0; i<4; i++) {
           if (i == 0 || i == 3) {
               if (ip[i] == 0) {
                   return false;
               }
           }
           if (ip[i] < 0 || ip[i] >= 255) {
               return false;
           }
       }
       return true;
   }

   /**
    * Whole-value mask check used on focus loss; all four octets must be present and within 0 to
    * 255.
    */
   private boolean verify_entireMaskIP(String s) 
   {
       s = s.trim();
       int[] ip = ipToInt(s);
       for(int i=0;i<4;i++) {
           if(ip[i] < 0 || ip[i] > 255) {
               return false;
           }
       }
       return true;
   }

   /**
    * Parses up to six hex groups separated by ':' or '.', in either case, with -1 for a group not
    * yet typed; "0a:1B" gives [10, 27, -1, -1, -1, -1]. A bad character, a seventh group, a
    * leading separator or two separators in a row put 0xffffff in the current or first slot. That
    * value exceeds 255, so every caller's check fails. Group length is not limited here, so "100"
    * parses to 256 and the range check rejects it instead.
    */
   public static int[] macToInt(String s) 
   {
        int errInt = 0xffffff;
        int mac[] = new int[6];

        for (int i=0; i<6; i++) mac[i] = -1;

        try {
            s = s.toUpperCase();
            char[] chars = s.toCharArray();
            int j = 0;
            for(int i=0; i<chars.length; i++) {
                if (chars[i] != ':' && chars[i] != '.') {
                    if(!((chars[i] >='0' && chars[i] <= '9')||
                         (chars[i] >= 'A' && chars[i] <= 'F') )) {
                        Toolkit.getDefaultToolkit().beep();
                        mac[j] = errInt;
                        return mac;
                    }
                    if (mac[j] == -1) mac[j] = 0;
                    // Digits map by subtracting 48; letters, already upper case, subtract 55, so
                    // 'A' becomes 10 and 'F' 15.
                    int a = chars[i]-48;
                    if (chars[i] >= 65) a = chars[i] - 55;
                    mac[j] = mac[j]*16 + a;
                } else {
                    j++;
                    if (j > 5) { //not more than 5 ":"
                        mac[0] = errInt;
                        return mac;
                    }
                    if (i == 0) {
                        mac[0] = errInt;
                        return mac;
                    }
                    if (i > 0 && j > 0) {
                        if (s.substring(i-1, i).equals(".") ||
                            s.substring(i-1, i).equals(":")) {
                            mac[0] = errInt;  //":" can't be used in continuum
                            return mac;
                        }
                    }
                }
            }
            return mac;
        } catch (Exception e) {
            mac[0] = errInt;
            return mac;
        }
   }

   /**
    * Per-keystroke MAC check: untyped groups (-1) pass, and typed ones must be 0 to 255, which is
    * two hex digits at most.
    */
   private boolean verifyMAC(String s) 
   {
      s = s.trim();
      int[] mac = macToInt(s);
      for(int i=0;i<6;i++) {
          if ((i==0) && (mac[i] % 2 == 0)) {
          }
          if(mac[i]<-1 || mac[i] > 255) {
              return false;
          }
      }
      return true;
   }

   /**
    * Whole-value MAC check on focus loss: all six groups must be present and within 0 to 255.
    */
   private boolean verify_entireMAC(String s) 
   {
       s = s.trim();
       int[] mac = macToInt(s);
       for (int i=0;i<6;i++) {
           if ((i == 0) && (mac[i] % 2 == 0)) {
           }
           if (mac[i]<0 || mac[i] > 255) {
               return false;
           }
       }
       return true;
   }

   /**
    * Every character must be a decimal digit; an empty string passes.
    */
   private boolean verifyNumeric(String str) 
   {
       char[] chars = str.toCharArray();
       for(int i=0; i<chars.length; i++) {
          if(chars[i]<'0' || chars[i] > '9') {
             return false;
          }
       }

       return true;
   }

   /**
    * Per-keystroke check for the range field. The length limit is the longer decimal form of
    * min_value and max_value; when decimals are allowed, fractionDigits + 1 is added to each. With
    * min -10, max 100 and integers only, the limit is 3. The insertion fails once the current text
    * already has that many characters, whatever the length of str. Allowed characters are digits,
    * '-' only at position 0 and only if min_value is negative, and '.' when decimals are allowed,
    * not at position 0 and not when the text already has a dot past the start.
    */
   private boolean verifyNumeric(String str, int offset, int min_value, int max_value, boolean int_only, int fractionDigits) 
   {
       char[] chars = str.toCharArray();
       String sMinValue = String.valueOf(min_value);
       String sMaxValue = String.valueOf(max_value);
       int minValueLen = sMinValue.length();
       int maxValueLen = sMaxValue.length();

       if (!int_only) {
           if ((float) Math.round(min_value) == (float) min_value) {
               minValueLen = sMinValue.length() + fractionDigits + 1;
           }
           if ((float) Math.round(max_value) == (float) max_value) {
               maxValueLen = sMaxValue.length() + fractionDigits + 1;
           }
       }
       int max_len = minValueLen;
       if (maxValueLen > minValueLen) max_len = maxValueLen;

        //valid length?
       if (getText().length() >= max_len) return false;
       
       // State to be valid figures for textfield.
       Vector<Integer> v = new Vector<>();
       int i = 0;
       for (i = '0' ; i<='9' ; i++) v.addElement(new Integer(i));
        
        // State to be valid characters for textfield.
       if (min_value < 0) v.addElement(new Integer('-'));
       if (!int_only) v.addElement(new Integer('.'));

       for(i=0; i<chars.length; i++) {
           boolean found = false;
           for(int j=0; j<v.size(); j++) {
               char c = (char) v.elementAt(j).intValue();
               // Position checks use offset + i, the character's index in the document after
               // insertion.
               if ((chars[i] == '-') && (offset + i > 0)) {
                   return false;
               }
               if ((chars[i] == '.') && (offset + i == 0)) {
                   return false;
               }
               if ((chars[i] == '.') && (getText().indexOf('.') > 0)) {
                   return false;
               }
               if(c == chars[i]) {
                   found = true;
                   break;
               }
           }
           if(!found) return false;
       }

       return true;
   }
    
   /**
    * Whole-value range check on focus loss: the text must parse as a float within min_value to
    * max_value inclusive; empty or unparsable text fails.
    */
   private boolean verify_entireNumeric(String str, int min_value, int max_value) 
   {
       try {
           float number = Float.parseFloat(str);
           if (number < min_value) {
               return false;
           }
           if (number > max_value) {
               return false;
           }
       } catch (Exception er) {
           return false;
       }
       return true;
   }

   /**
    * Phone input accepts only digits and commas; an empty string passes.
    */
   private boolean verifyPhone(String str) 
   {
       char[] chars = str.toCharArray();
       for(int i=0; i<chars.length; i++) {
          if((chars[i]<'0' || chars[i] > '9') && chars[i] != ',') {
             return false;
          }
       }

       return true;
   }
   
    /**
     * Document that filters every insertion by the field type it was built with. A rejected
     * insertion is dropped in full with a beep, so pasting "12a" into a NUMERIC field inserts
     * nothing.
     */
    public class JTextFieldLimit extends PlainDocument 
    {
        /**
         * Maximum document length for TEXT, NUMERIC and PHONE; the range constructor leaves it at
         * 0, and the range type never reads it.
         */
        private int limit;
        private int type;
        private int minValue;
        private int maxValue;
        private boolean isIntegerOnly;
        private int numberOfFractionDigits;
        
        JTextFieldLimit(int limit, int type) 
        {
            this.limit = limit;
            this.type = type;
        }

        JTextFieldLimit(int min_value, int max_value, boolean int_only, int fraction_digits)
        {
            type = STRICKED_NUMERIC;
            minValue = min_value;
            maxValue = max_value;
            isIntegerOnly = int_only;
            numberOfFractionDigits = fraction_digits;
        }

        @Override
        public void insertString(int offset, String  str, AttributeSet attr) throws BadLocationException
        {
            // A null insertion is ignored.
            if (str == null) return;
            if (this.type == TEXT) {
                if ((getLength() + str.length()) <= this.limit) {
                    super.insertString(offset, str, attr);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (this.type == NUMERIC) {
                if ((getLength() + str.length()) <= this.limit) {
                    boolean ok = verifyNumeric(str);
                    if(ok) {
                        super.insertString(offset, str, attr);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (this.type == IP) {
                // The all-zero address is let through whole because verifyIP would reject its zero
                // first octet.
                if(str.equals("0.0.0.0")) {
                    super.insertString(offset, str, attr);
                    return;
                }
                // The check runs on the field's current text with str appended, not on the text at
                // the insertion offset.
                boolean ok = verifyIP(WsTextField4Editor.this.getText()+str);
                if (ok) {
                    super.insertString(offset, str, attr);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (this.type == MASK_IP) {
                boolean ok = verifyMaskIP(WsTextField4Editor.this.getText()+str);
                if (ok) {
                    super.insertString(offset, str, attr);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (type == PHONE) {
                if ((getLength() + str.length()) <= limit) {
                    boolean ok = verifyPhone(str);
                    if(ok) {
                        super.insertString(offset, str, attr);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (type == MAC) {
                // The all-zero MAC is let through when it arrives as one insertion.
                if(str.equals("00:00:00:00:00:00")) {
                    super.insertString(offset, str, attr);
                    return;
                }
                boolean ok = verifyMAC(WsTextField4Editor.this.getText()+str);
                if (ok) {
                    super.insertString(offset, str, attr);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (type == STRICKED_NUMERIC) {
                boolean ok = verifyNumeric(str, offset, minValue, maxValue, isIntegerOnly, numberOfFractionDigits);
                if (ok) {
                    super.insertString(offset, str, attr);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
    }

    /**
     * Builds a field of the given type whose document enforces limit for TEXT, NUMERIC and PHONE.
     */
    public WsTextField4Editor(int limit, int type) 
    {
        this.type = type;
        setDocument(new JTextFieldLimit(limit, type));
        super.addFocusListener(aSymFocus);
    }

    /**
     * Builds a range field: min_value and max_value bound the value and its length, int_only
     * forbids '.', and fraction_digits widens the length limit.
     */
    public WsTextField4Editor(int min_value, int max_value, boolean int_only, int fraction_digits)
    {
        type = STRICKED_NUMERIC;
        minValue = min_value;
        maxValue = max_value;   
        setDocument(new JTextFieldLimit(min_value, max_value, int_only, fraction_digits));
        super.addFocusListener(aSymFocus);
    }

    /**
     * Records t as the fallback for focusLost before replacing the content, which then passes
     * through the document's insertString checks.
     */
    @Override
    public void setText(String t) 
    {
        setValue=t;
        super.setText(t);
    }

    class SymFocus extends FocusAdapter 
    {
        @Override
        public void focusLost(FocusEvent event)
        {
            // Disabled or read-only fields are skipped; TEXT, NUMERIC and PHONE fields have no
            // whole-value check.
            if (isEnabled() && isEditable()) {
                if (type == IP) {
                    if (!verify_entireIP(getText())) {
                        Toolkit.getDefaultToolkit().beep();
                        // Restoring through setText records the same setValue again.
                        setText(setValue);
                    }
                } else if (type == MASK_IP) {
                    if (!verify_entireMaskIP(getText())) {
                        Toolkit.getDefaultToolkit().beep();
                        setText(setValue);
                    }
                } else if (type == MAC) {
                    if (!verify_entireMAC(getText())) {
                        Toolkit.getDefaultToolkit().beep();
                        setText(setValue);
                    }
                } else if (type == STRICKED_NUMERIC) {
                    if (!verify_entireNumeric(getText(), minValue, maxValue)) {
                        Toolkit.getDefaultToolkit().beep();
                        setText(setValue);
                    }
                }
            }
        }
    }
}
