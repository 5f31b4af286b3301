/*
 * Runs a text script that sends SNMP traps through snmp4j. loadBatch collects trimmed lines that
 * are not comments. execute clears the counters and walks those lines recursively: repeat N ...
 * end loops a block, sleep N pauses, print echoes words, and trapstart ... trapend describes one
 * trap. sendTrap turns that trap's lines into typed bindings and sends them as a v1 or v2c
 * notification. Listeners hear of each command before it runs and of each trap after it is sent.
 */
package test;

import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibOperations;
import com.jalvetec.util.WsUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class WsTrapBatchRunner {

	/**
	 * Standard sysUpTime.0 and snmpTrapOID.0 identifiers that lead a v2c trap's bindings.
	 */
	public static final String sysUpTime = "1.3.6.1.2.1.1.3.0";
	public static final String snmpTrapOID = "1.3.6.1.6.3.1.1.4.1.0";

	List<String> batch = new ArrayList<String>();
	String filename = null;
	List<WsTrapBatchListener> listeners = new ArrayList<WsTrapBatchListener>();

	MibOperations mibOperations = new MibOperations();
	Snmp snmp;
	String address;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d,HH:mm:ss.S");
	/**
	 * Values for counter bindings, kept across repeat iterations and cleared only when execute
	 * starts.
	 */
	private HashMap<String,Integer> counters = new HashMap<String, Integer>();

	public WsTrapBatchRunner(String address) throws IOException {
		initSnmp(address);

	}

	public WsTrapBatchRunner(String address, String... mibs)
			throws FileNotFoundException, MibException, IOException {
		this(address);
		loadMibs(mibs);
	}

	public void loadMibs(String... mibs) throws MibException, IOException,
			FileNotFoundException {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < mibs.length; i++) {
			buffer.append(mibs[i]);
			buffer.append('\t');
		}

		// Each module name is followed by a tab, joining them into the one string loadMibModules
		// receives.
		mibOperations.loadMibModules(buffer.toString());
	}

	private void initSnmp(String address) throws IOException {
		this.address = address;
		// Binds on the given address at snmp4j's default command responder port; the same address
		// later fills the v1 agent address.
		TransportMapping transport = new DefaultUdpTransportMapping(
			new UdpAddress(InetAddress.getByName(address), SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT));
		snmp = new Snmp(transport);
	}

	public void addTrapBatchListener(WsTrapBatchListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeTrapBatchListener(WsTrapBatchListener l) {
		listeners.remove(l);
	}

	public void loadBatch(String filename) throws FileNotFoundException,
			IOException {
		this.filename = filename;
		String current = null;

		BufferedReader reader = new BufferedReader(new FileReader(filename));

		// Each call appends to batch, so loading twice runs both files' lines; blank lines and
		// lines starting with # are dropped.
		while ((current = reader.readLine()) != null) {
			if (current.trim().isEmpty() || current.trim().startsWith("#"))
				continue;
			batch.add(current.trim());
		}
	}

	public void execute() throws IOException, ParseException {
		if (batch.isEmpty()) {
			System.out.println("There's nothing to execute");
		}

		counters.clear();
		execute(batch);
	}

	private void execute(List<String> section) throws IOException,
			ParseException {
		for (int i = 0; i < section.size(); i++) {
			String currentLine = section.get(i);
			// The line number is the index within the current section, so inside a repeat it
			// counts from the block's first line.
			fireExecutingCommand(currentLine, i);

			// Commands match by case-insensitive prefix in this order; lines matching none, such
			// as a stray end, are skipped.
			if (currentLine.toLowerCase().startsWith("repeat")) {
				// The offset is relative to the sublist starting at this repeat, hence + i. For
				// repeat 2, print a, end at i = 0 it returns 2, [print a] runs twice, and i
				// becomes 2, so i++ steps past end. With no matching end it returns -1 and subList
				// throws.
				int endLine = findTheIndexNumberWhereTheLoopEnds(section
					.subList(i, section.size())) + i;
				int repeatCount = parseInt(currentLine);

				for (int j = 0; j < repeatCount; j++)
					execute(section.subList(i + 1, endLine));

				// continue right after the loop's end line
				i = endLine;
			} else if (currentLine.toLowerCase().startsWith("sleep")) {
				int sleep = parseInt(currentLine);
				System.out.println("Going to sleep for " + sleep + " millis");
				WsUtils.sleep(sleep);
			} else if (currentLine.toLowerCase().startsWith("print")) {
				String[] split = currentLine.split("\\s");
				for (int j = 1; j < split.length; j++) {
					System.out.print(split[j]);
					System.out.print(' ');
				}
				System.out.println();
			} else if (currentLine.toLowerCase().startsWith("trapstart")) {
				// Lines strictly between trapstart and the first trapend form the trap; a missing
				// trapend gives -1 and subList throws.
				int endLine = findTheIndexNumberWhereTheTrapEnds(section
					.subList(i, section.size()));
				sendTrap(section.subList(i + 1, endLine + i));
				// continue right after the "trapend" line
				i = endLine + i;
			}
		}
	}

	private int findTheIndexNumberWhereTheTrapEnds(List<String> section) {
		for (int i = 0; i < section.size(); i++) {
			if ((section.get(i)).equalsIgnoreCase("trapend")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tracks depth with a stack: each repeat pushes, each line starting with end pops, and the
	 * offset where depth returns to zero is the matching end.
	 */
	private int findTheIndexNumberWhereTheLoopEnds(List<String> section) {
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < section.size(); i++) {
			String currentLine = section.get(i);
			if (currentLine.toLowerCase().startsWith("repeat")) {
				stack.push(currentLine);
			} else if (currentLine.toLowerCase().startsWith("end")) {
				stack.pop();
			}
			if (stack.isEmpty())
				return i;
		}
		return -1;
	}

	/**
	 * Takes the second token split on single whitespace characters, e.g. sleep 500 gives 500; two
	 * spaces leave an empty token and parseInt throws.
	 */
	private int parseInt(String current) {
		String[] split = current.split("\\s");
		return Integer.parseInt(split[1]);
	}

	public static void main(String[] args) throws FileNotFoundException,
			IOException, ParseException {
		String address = "0.0.0.0";
		if (args != null && args.length > 0) {
			address = args[0];
		}

		WsTrapBatchRunner runner = new WsTrapBatchRunner(address);
		runner.addTrapBatchListener(new WsTrapBatchListener() {

			@Override
			public void trapSent(String hostname, int port, String trapOid) {
				System.out.println(String.format(
					"hostname: %1$s port: %2$s trapOid: %3$s", hostname, port,
					trapOid));

			}

			@Override
			public void executingCommand(String command, int lineNumber) {
			}

		});
		runner.loadBatch("trap.txt");
		runner.execute();

	}

	private void sendTrap(List<String> section) throws IOException,
			ParseException {
		// Trap block layout: host, port, version (v1, or anything else for a v2c TRAP), trap OID,
		// then one binding per line as OID, type and value.
		String addr = section.get(0);
		int port = Integer.parseInt(section.get(1));
		int snmpType;
		if (section.get(2).equalsIgnoreCase("v1"))
			snmpType = PDU.V1TRAP;
		else
			snmpType = PDU.TRAP;

		String trapoid = section.get(3);
		List<VariableBinding> binding = new ArrayList<VariableBinding>();
		for (int i = 4; i < section.size(); i++) {
			String[] split = section.get(i).split("\\s");
			OID oid = new OID(split[0]);

			Variable variable = null;

			if (split[1].equalsIgnoreCase("integer")) {
				variable = new Integer32(new Integer(split[2]));
			} else if (split[1].equalsIgnoreCase("string")) {
				StringBuilder sb = new StringBuilder();
				// Tokens from the third on are rejoined with single spaces, so inner spacing
				// survives and only the outer spaces are trimmed.
				for (int j = 2; j < split.length; j++) {
					sb.append(split[j] + ' ');
				}

				variable = new OctetString(sb.toString().trim());
			} else if (split[1].equalsIgnoreCase("datetime")) {
				/*
				 * divide into bytes according to the format: 2 bytes year 1 byte
				 * month 1 byte day 1 byte hours 1 byte minutes 1 byte seconds
				 * 1 byte deciseconds 1 byte direction from UTC 1 byte hours from
				 * UTC 1 byte minutes from UTC
				 */
				Date date = null;
				// The value is now or one token in the sdf pattern, since whitespace would split
				// it.
				if (split[2].equalsIgnoreCase("now"))
					date = new Date();
				else
					date = sdf.parse(split[2]);
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				byte[] byteDate = new byte[11];
				int year = c.get(Calendar.YEAR);
				byte lowerYear=0;
				byte upperYear=0;
				// Byte 0 gets the high byte of the year and byte 1 the low byte, e.g. a year of
				// 300 gives 1 and 44.
				lowerYear = (byte)((year>>8) & 0xFF);  
				upperYear = (byte)(year & 0xFF);

				byteDate[0] = lowerYear;
				byteDate[1] = upperYear;
				
				
				byteDate[2] = new Integer(c.get(Calendar.MONTH)).byteValue();
				byteDate[2]++;

				byteDate[3] = new Integer(c.get(Calendar.DAY_OF_MONTH))
					.byteValue();
				byteDate[4] = Integer.valueOf(c.get(Calendar.HOUR_OF_DAY))
					.byteValue();
				byteDate[5] = Integer.valueOf(c.get(Calendar.MINUTE))
					.byteValue();
				byteDate[6] = Integer.valueOf(c.get(Calendar.SECOND))
					.byteValue();
				// Milliseconds become deciseconds, e.g. 750 ms gives 7.
				byteDate[7] = (byte)(c.get(Calendar.MILLISECOND) / 100);
				// The offset bytes are fixed at ASCII + with zero hours and minutes, while the
				// fields above come from a Calendar in the default time zone.
				byteDate[8] = 0x2B;
				byteDate[9] = 0;
				byteDate[10] = 0;
				variable = new OctetString(byteDate);
			} else if (split[1].equalsIgnoreCase("counter")) {
				String name = split[2];
				int currentValue = 0;
				int value = 0;
				// An unseen counter starts at 0. A fourth token of ++ adds one and a number adds
				// that amount, and the new total is stored and sent; without one the current value
				// is sent. E.g. hits ++ twice sends 1 then 2, then hits 5 sends 7.
				if (counters.containsKey(name)) {
					currentValue = counters.get(name);
				}
				if (split.length == 4) {
					if (split[3].equals("++")) {
						currentValue++;
						value = currentValue;
					} else {
						currentValue += Integer.parseInt(split[3]);
						value = currentValue;
					}
					counters.put(name, currentValue);
				} else {
					value = currentValue;
				}
				variable = new Integer32(value);
			} else if (split[1].equalsIgnoreCase("ipaddress")) {
				variable = new IpAddress(split[2]);
			}

			// An unrecognised type leaves variable null, and the binding is still added.
			binding.add(new VariableBinding(oid, variable));
			System.out.println(String.format("OID: %1$s Value: %2$s", oid, variable));
		}

		sendTrap(snmpType, addr, port, trapoid, binding);
	}

	private void sendTrap(int snmpType, String addr, int port, String oid,
			List<VariableBinding> bindings) throws IOException {
		// The two leading slots hold sysUpTime, taken as System.currentTimeMillis() / 1000, and
		// the trap OID; the script's bindings follow in order.
		VariableBinding[] vb = new VariableBinding[bindings.size() + 2];
		vb[0] = new VariableBinding(new OID(sysUpTime), new TimeTicks(System
			.currentTimeMillis() / 1000));
		vb[1] = new VariableBinding(new OID(snmpTrapOID), new OID(oid));
		for (int i = 2; i < vb.length; i++) {
			vb[i] = bindings.get(i - 2);
		}

		PDU notifPdu = snmpType == PDU.V1TRAP ? new PDUv1() : new PDU();
		notifPdu.setType(snmpType);
		if (snmpType == PDU.V1TRAP) {
			// the trap OID as enterprise (less a trailing .0), enterpriseSpecific and its last number
			PDUv1 v1Pdu = (PDUv1) notifPdu;
			OID enterprise = new OID(oid);
			// removeLast shortens the OID and returns the dropped sub-identifier as the specific
			// trap, e.g. an OID ending .0.3 gives 3 and loses both .3 and .0, while one ending
			// .2.3 keeps .2.
			v1Pdu.setSpecificTrap(enterprise.removeLast());
			if (enterprise.last() == 0)
				enterprise.removeLast();
			v1Pdu.setEnterprise(enterprise);
			v1Pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			v1Pdu.setAgentAddress(new IpAddress(address));
			v1Pdu.setTimestamp(((TimeTicks) vb[0].getVariable()).getValue());
			// A v1 PDU carries enterprise and timestamp in its header, so only the script's
			// bindings are sent.
			vb = bindings.toArray(new VariableBinding[bindings.size()]);
		}
		for (VariableBinding binding : vb)
			notifPdu.add(binding);

		Address targetAddress = GenericAddress.parse("udp:" + addr + "/" + port);
		CommunityTarget target = new CommunityTarget();

		target.setCommunity(new OctetString("trap"));
		target.setAddress(targetAddress);
		target.setRetries(2);
		target.setTimeout(1500);
		target.setVersion(snmpType == PDU.V1TRAP ? SnmpConstants.version1 : SnmpConstants.version2c);

		snmp.send(notifPdu, target);

		// Listeners hear of the trap only after send returns without throwing.
		fireTrapSent(addr, port, oid);
	}

	private void fireExecutingCommand(String command, int lineNumber) {
		for (WsTrapBatchListener l : listeners) {
			l.executingCommand(command, lineNumber);
		}
	}

	private void fireTrapSent(String addr, int port, String oid) {
		for (WsTrapBatchListener l : listeners) {
			l.trapSent(addr, port, oid);
		}
	}
}
