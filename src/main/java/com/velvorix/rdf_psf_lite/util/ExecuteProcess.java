package com.velvorix.rdf_psf_lite.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * <p>Utility class: Execute a system process, e.g. to start another java program in a separate JVM.</p>
 */
public class ExecuteProcess extends Thread {

	private BufferedReader br;
	private Logger log;
	private Throwable firstException = null;

	private ExecuteProcess(String threadName, BufferedReader br) {
		this.br = br;
		log = Logger.getLogger(getClass());
		setName(threadName);
		// Anything thrown in run() that is not an IOException lands here, so exec() can still
		// rethrow it as firstException.
		setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.error("Exception in thread " + (t == null ? "(null)" : t.getName()), e);
				if (firstException == null)
					firstException = e;
			}
		});
		// The thread starts from inside the constructor, so it begins draining the stream as soon
		// as the instance exists; exec() relies on this to keep the child from blocking on a full
		// pipe buffer.
		start();
	}

	@Override
	public void run() {
		try {
			// Reads until end of stream, which arrives when the child closes its output, normally
			// when it exits.
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				log.info(line);
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			// Only the first failure is kept; later errors are logged but never reach the caller.
			if (firstException == null)
				firstException = e;
		}
	}

	/**
	 * Execute the given command (program call and parameters), i.e. the given shell command.<br>
	 * Run the command, and return when finished. Log all console (STDOUT and STDERR) outputs.
	 * @param command Program and parameter list
	 * @throws Exception Commans does not exist or for other reasons cannot run, or command is still running when this JVM quits
	 * @throws Throwable Whatever the screen-scraping threads that read the STDOUT and STDERR stream have stored in firstException T
	 */
	public static void exec(String[] command) throws Exception, Throwable {
		Logger log = Logger.getLogger(ExecuteProcess.class);
		String cmdStr = "";
		for (String c : command)
			cmdStr += (cmdStr.isEmpty() ? "" : " ") + c;
		log.info("Executing " + cmdStr);
		final Process p = Runtime.getRuntime().exec(command);
		BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
		BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		// Both streams get their own reader thread, because reading one while the other fills up
		// could deadlock the child.
		ExecuteProcess stdoutReader = new ExecuteProcess("STDOUT of " + cmdStr, stdout);
		ExecuteProcess stderrReader = new ExecuteProcess("STDERR of " + cmdStr, stderr);
		Thread shutdownHookThread = new Thread() {
			public void run() {
				p.destroy();
			}
		};
		// If this JVM shuts down while the child still runs, the hook destroys the child rather
		// than leaving it orphaned.
		Runtime.getRuntime().addShutdownHook(shutdownHookThread);
		int exitCode = p.waitFor();
		stdoutReader.join();
		stderrReader.join();
		// The hook is removed once the child has exited, so hooks do not pile up over repeated
		// calls.
		Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
		// The reader threads have ended, with all output logged and their exceptions stored.
		if (stdoutReader.firstException != null)
			throw stdoutReader.firstException;
		if (stderrReader.firstException != null)
			throw stderrReader.firstException;
		// Reader exceptions take precedence over a non-zero exit code.
		if (exitCode != 0)
			throw new Exception("Exit code " + exitCode + " from " + cmdStr + ".\nPlease check error messages in log.");
	}
	
}
