/*
 * Checks that building a MatlabThinPlate without the MATLAB runtime throws an MWException about
 * the runtime, and that unequal array lengths are refused before that.
 */
package de.cydaria.bioinf.polymer.recal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.mathworks.toolbox.javabuilder.MWException;

class MatlabThinPlateTest {

	@Test
	void withoutMatlabRuntimeFittingFailsSoCallersUseRbfThinPlate() {
		// The four corners of the unit square lie on the plane z = 1 + 2x + 3y.
		double[] x = {0, 1, 0, 1}, y = {0, 0, 1, 1}, z = {1, 3, 4, 6};
		MWException e = assertThrows(MWException.class, () -> new MatlabThinPlate(x, y, z));
		assertTrue(e.getMessage().contains("runtime not available"), e.getMessage());
		// the same stored cause on every call
		assertThrows(MWException.class, () -> new MatlabThinPlate(x, y, z, 0.5));
		// the length check comes first
		assertThrows(IllegalArgumentException.class, () -> new MatlabThinPlate(x, y, new double[]{1}));
	}
}
