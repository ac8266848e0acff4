/*
 * The kinds of job; their constant names double as table names.
 */
package de.cydaria.bioinf.fingeriddb.job;

public enum JobType {
    TREE_JOB,
    FINGERPRINT_JOB,
    SIRIUS_FINGERID_JOB
}
