/*
 * Runs the entry point while the MATLAB runtime is absent and checks that standard error names the
 * missing runtime.
 */
package daldetix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class IntRecalMatlabTest {

	@Test
	void mainReportsMissingRuntime() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			IntRecalMatlab.main(new String[]{"data.txt"});
		} finally {
			// This is restored in finally so that a main that throws still leaves later tests
			// printing to the real standard error.
			System.setErr(err);
		}
		assertTrue(out.toString().contains("MWException: MATLAB runtime not available (component daldetix"), out.toString());
	}
}
