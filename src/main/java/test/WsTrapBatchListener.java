/*
 * Callbacks for each trap sent and each command line executed.
 */
package test;

public interface WsTrapBatchListener {

	void trapSent(String hostname, int port, String trapOid);

	void executingCommand(String command, int lineNumber);
}
