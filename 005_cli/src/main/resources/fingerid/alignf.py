#!/usr/bin/env python3
"""ALIGNF kernel weights, as the alignf command computes them (kept for use without Java).

Run in the project folder. Reads the fingerprints of the compounds from standard input (one line
per compound, +1/-1 per property, in the compound order of the kernel matrices) and the kernel
matrices kernels/*.kernel (one row per line, values separated by spaces). Centres every kernel
and the fingerprint kernel, finds the weights w >= 0 that maximise the alignment of the weighted
sum to the fingerprint kernel (minimise w'Mw - 2a'w with M the Frobenius products of the kernels
and a those with the fingerprint kernel, by projected gradient descent), scales them to sum 1 and
writes mkl/ALIGNF.weights (name<TAB>weight) and mkl/ALIGNF.kernel.
"""
import glob
import os
import sys


def read_matrix(path):
    with open(path) as f:
        return [[float(x) for x in line.split()] for line in f if line.strip()]


def centre(k):
    n = len(k)
    rows = [sum(r) / n for r in k]
    total = sum(rows) / n
    return [[k[i][j] - rows[i] - rows[j] + total for j in range(n)] for i in range(n)]


def frobenius(a, b):
    return sum(x * y for ra, rb in zip(a, b) for x, y in zip(ra, rb))


def main():
    fps = [[float(x) for x in line.split()] for line in sys.stdin if line.strip()]
    target = centre([[sum(x * y for x, y in zip(p, q)) for q in fps] for p in fps])
    files = sorted(glob.glob(os.path.join("kernels", "*.kernel")))
    names = [os.path.basename(f)[:-len(".kernel")] for f in files]
    kernels = [centre(read_matrix(f)) for f in files]
    m = [[frobenius(a, b) for b in kernels] for a in kernels]
    a = [frobenius(k, target) for k in kernels]
    w = [1.0 / len(kernels)] * len(kernels)
    step = 0.5 / max(sum(abs(x) for x in row) for row in m)
    for _ in range(10000):
        grad = [2 * (sum(m[i][j] * w[j] for j in range(len(w))) - a[i]) for i in range(len(w))]
        w = [max(0.0, w[i] - step * grad[i]) for i in range(len(w))]
    total = sum(w) or 1.0
    w = [x / total for x in w]
    os.makedirs("mkl", exist_ok=True)
    with open(os.path.join("mkl", "ALIGNF.weights"), "w") as out:
        for name, weight in zip(names, w):
            out.write("%s\t%r\n" % (name, weight))
    n = len(fps)
    with open(os.path.join("mkl", "ALIGNF.kernel"), "w") as out:
        for i in range(n):
            out.write(" ".join(repr(sum(wk * k[i][j] for wk, k in zip(w, kernels))) for j in range(n)) + "\n")
    for name, weight in zip(names, w):
        print("%s\t%f" % (name, weight))


if __name__ == "__main__":
    main()
