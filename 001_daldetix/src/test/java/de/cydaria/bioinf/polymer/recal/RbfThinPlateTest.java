/*
 * Tests RbfThinPlate surfaces on five points. It covers an exact fit (smoothing 1) that passes
 * through the points and reproduces planes, and a default fit that acts as the least-squares
 * plane. It also covers an intermediate smoothing, clamping of values below zero, saving to and
 * reloading from a file, and rejection of malformed files and unequal arrays.
 */
package de.cydaria.bioinf.polymer.recal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RbfThinPlateTest {

	// four corners on the plane z = 1 + 2x + 3y, the centre 1.5 above it
	static final double[] X = {0, 1, 0, 1, 0.5};
	static final double[] Y = {0, 0, 1, 1, 0.5};
	/**
	 * The plane gives 1 + 1 + 1.5 = 3.5 at (0.5, 0.5), so the centre value of 5 sits 1.5 above it.
	 */
	static final double[] Z = {1, 3, 4, 6, 5};

	@Test
	void exactFitPassesThroughPointsAndReproducesPlanes() {
		RbfThinPlate tps = new RbfThinPlate(X, Y, Z, 1.);
		assertArrayEquals(Z, tps.interp(X, Y), 1e-9);
		assertEquals(5., tps.interp(0.5, 0.5), 1e-9);
		// between the corners and the raised centre
		double v = tps.interp(0.25, 0.75);
		// The plane gives 1 + 0.5 + 2.25 = 3.75 at (0.25, 0.75); the raised centre lifts the exact
		// fit above that, but not past the centre's 5.
		assertTrue(v > 1 + 2*0.25 + 3*0.75 && v < 5., "value " + v);

		double[] zPlane = {1, 3, 4, 6, 3.5};
		RbfThinPlate plane = new RbfThinPlate(X, Y, zPlane, 1.);
		// With the centre set to its plane value of 3.5, the fit is the plane itself, checked
		// inside and outside the square; for example (2, -0.5) gives 1 + 4 - 1.5 = 3.5.
		assertArrayEquals(new double[]{1 + 2*0.3 + 3*0.9, 1 + 2*2 + 3*(-0.5)},
				plane.interp(new double[]{0.3, 2}, new double[]{0.9, -0.5}), 1e-9);
	}

	@Test
	void defaultFitIsLeastSquaresPlaneAndNegativeValuesAreClamped() {
		// the centre's excess of 1.5 is spread over 5 points: z = 1.3 + 2x + 3y
		RbfThinPlate tps = new RbfThinPlate(X, Y, Z);
		assertEquals(1.3 + 2*0.25 + 3*0.75, tps.interp(0.25, 0.75), 1e-9);
		assertEquals(1.3, tps.interp(0, 0), 1e-9);

		// smoothing 0.5 lies between the plane and the exact fit at the centre
		double c = new RbfThinPlate(X, Y, Z, 0.5).interp(0.5, 0.5);
		assertTrue(c > 3.8 && c < 5., "centre " + c);

		RbfThinPlate down = new RbfThinPlate(X, Y, new double[]{-1, 0, -1, 0, -0.5}, 1.);
		// These values lie on z = x - 1. Corner (0,0) is fitted exactly at -1 but reads 0, which
		// shows the clamping at zero.
		assertEquals(0., down.interp(0, 0));
		assertEquals(0.5, down.interp(1.5, 0.5), 1e-9);
	}

	@Test
	void savedSurfaceLoadsBackWithSameValues(@TempDir File dir) throws IOException {
		RbfThinPlate tps = new RbfThinPlate(X, Y, Z, 0.5);
		File file = new File(dir, "surface.txt");
		tps.saveToFile(file);

		double[] xs = {0.1, 0.25, 0.9, 2};
		double[] ys = {0.7, 0.75, 0.2, -1};
		assertArrayEquals(tps.interp(xs, ys), new RbfThinPlate(file).interp(xs, ys));
		RbfThinPlate loaded = new RbfThinPlate();
		loaded.setup(file);
		assertEquals(tps.interp(0.25, 0.75), loaded.interp(0.25, 0.75));
	}

	@Test
	void rejectsMalformedFilesAndUnequalArrays(@TempDir File dir) throws IOException {
		File file = new File(dir, "bad.txt");
		// 2 points need 5 weights
		Files.writeString(file.toPath(), "0 1\n0 1\n0.5 -0.5 1 2\n");
		assertThrows(IOException.class, () -> new RbfThinPlate(file));
		Files.writeString(file.toPath(), "0 1\n0 1\n");
		assertThrows(IOException.class, () -> new RbfThinPlate(file));
		Files.writeString(file.toPath(), "0 1\n0 x\n0.5 -0.5 1 2 3\n");
		assertThrows(NumberFormatException.class, () -> new RbfThinPlate(file));

		assertThrows(IllegalArgumentException.class, () -> new RbfThinPlate(X, Y, new double[]{1, 2}));
	}
}
