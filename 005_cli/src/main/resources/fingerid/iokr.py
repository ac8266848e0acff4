#!/usr/bin/env python3
"""The IOKR model files that pack (into fingerid.data, for the iokr command) and test-iokr read.

Run in the project folder after alignf (and gen-fp). Fits input-output kernel regression exactly
on the training compounds (the names of trees/*.json with a spectrum in spectra/, sorted, the
order of the kernel matrices):
- input kernel: K = sum_k w_k K_k with the weights of mkl/ALIGNF.weights (mkl/UNIMKL.weights if
  "kernels": {"alignf": false}) and each kernels/<k>.kernel normalised, centred and normalised
  again, as the prediction treats a query's kernel rows;
- C = (K + lambda I)^-1 with lambda from "iokr": {"lambda": ...} of config.json (default 1), so
  that C times a query's combined kernel row gives its output-kernel coefficients;
- output kernel: exp(-gamma d(y, y')) of the number d of differing bits of the fingerprints
  (fingerprints/<name>.fpt restricted to fingerprints/fingerprints.mask), gamma = 1 / the mean d
  over all pairs of distinct training compounds.
Writes into iokr_model/ one value per line: C.txt (the lower triangle of C row by row),
KY_gamma.txt, KY_diag_c.txt and KY_mean.txt (both the row means of the output kernel: pack reads
the first, test-iokr the second), mkl_w_<K>.txt, and for test-iokr KX_mean_<K>.txt and
KX_diag_c_<K>.txt (column means of kernels/<K>.kernel and its diagonal after centring), <K> being
the kernel name in upper case.
"""
import json
import math
import os


def read_matrix(path):
    with open(path) as f:
        return [[float(x) for x in line.split()] for line in f if line.strip()]


def normalise(k):
    return [[k[i][j] / (k[i][i] * k[j][j]) ** 0.5 for j in range(len(k))] for i in range(len(k))]


def centre(k):
    n = len(k)
    cols = [sum(r[j] for r in k) / n for j in range(n)]
    total = sum(cols) / n
    return [[k[i][j] - cols[i] - cols[j] + total for j in range(n)] for i in range(n)], cols


def inverse(a):
    n = len(a)
    m = [row[:] + [1.0 if i == j else 0.0 for j in range(n)] for i, row in enumerate(a)]
    for c in range(n):
        p = max(range(c, n), key=lambda r: abs(m[r][c]))
        m[c], m[p] = m[p], m[c]
        pivot = m[c][c]
        m[c] = [x / pivot for x in m[c]]
        for r in range(n):
            if r != c and m[r][c] != 0.0:
                f = m[r][c]
                m[r] = [x - f * y for x, y in zip(m[r], m[c])]
    return [row[n:] for row in m]


def write(name, values):
    with open(os.path.join("iokr_model", name + ".txt"), "w") as out:
        for v in values:
            out.write(repr(v) + "\n")


def main():
    with open("config.json") as f:
        config = json.load(f)
    lam = float(config.get("iokr", {}).get("lambda", 1))
    alignf = config.get("kernels", {}).get("alignf", True)
    names = sorted(f[:-len(".json")] for f in os.listdir("trees")
                   if f.endswith(".json") and f != "cache.json"
                   and os.path.exists(os.path.join("spectra", f[:-len(".json")] + ".ms")))
    with open(os.path.join("mkl", "ALIGNF.weights" if alignf else "UNIMKL.weights")) as f:
        weights = [(line.split()[0], float(line.split()[1])) for line in f if line.strip()]
    n = len(names)
    os.makedirs("iokr_model", exist_ok=True)
    combined = [[0.0] * n for _ in range(n)]
    for kernel, w in weights:
        raw = read_matrix(os.path.join("kernels", kernel + ".kernel"))
        centred, cols = centre(raw)
        upper = kernel.upper()
        write("mkl_w_" + upper, [w])
        write("KX_mean_" + upper, cols)
        write("KX_diag_c_" + upper, [centred[i][i] for i in range(n)])
        k = normalise(centre(normalise(raw))[0])
        for i in range(n):
            for j in range(n):
                combined[i][j] += w * k[i][j]
    c = inverse([[combined[i][j] + (lam if i == j else 0.0) for j in range(n)] for i in range(n)])
    write("C", [c[i][j] for i in range(n) for j in range(i + 1)])

    with open(os.path.join("fingerprints", "fingerprints.mask")) as f:
        used = [int(x) for x in f.readline().split()[1:]]
    fps = []
    for name in names:
        with open(os.path.join("fingerprints", name + ".fpt")) as f:
            bits = f.readline().strip()
        fps.append([bits[i] == "1" for i in used])
    d = [[sum(a != b for a, b in zip(p, q)) for q in fps] for p in fps]
    gamma = (n * (n - 1)) / float(sum(map(sum, d)))
    means = [sum(math.exp(-gamma * x) for x in row) / n for row in d]
    write("KY_gamma", [gamma])
    write("KY_diag_c", means)
    write("KY_mean", means)
    print("iokr_model: %d training compounds, %d kernels, lambda %g, gamma %g" % (n, len(weights), lam, gamma))


if __name__ == "__main__":
    main()
