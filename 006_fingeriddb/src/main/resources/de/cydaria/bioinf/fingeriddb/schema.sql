-- The job database of the worker service on MariaDB as fingeriddb.FingerIdDB reads and writes it.
-- The web service that takes the users' requests writes instances and jobs; the workers fetch the
-- jobs and write the results; the guardian keeps the workers and the statistics.
-- States are the ids of fingeriddb.job.JobState (0 INITIAL, 1 SUBMITTED, 2 FETCHED, 3 DONE,
-- 4 CRASHED) and of fingeriddb.InstanceState (0 INITIAL, 1 COMPUTE_TREE, 2 PREDICT_FINGERPRINT).

-- registered workers; state is STARTING, RUNNING or SHUTDOWN; alive is the last heartbeat
CREATE TABLE IF NOT EXISTS workers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    prefix VARCHAR(255) NOT NULL,
    version VARCHAR(64) NOT NULL,
    worker_type VARCHAR(32) NOT NULL,
    predictors VARCHAR(255) NOT NULL,
    is_backup BOOLEAN NOT NULL,
    host VARCHAR(255) NOT NULL,
    state VARCHAR(16) NOT NULL,
    registered DATETIME(3) NOT NULL,
    alive DATETIME(3) NOT NULL,
    shutdown DATETIME(3) NULL,
    INDEX workers_prefix_index (prefix, version, worker_type)
) ENGINE = InnoDB;

-- one request of a user: the spectra and settings (JSON of fingeriddb.JsonSerializer.writeMsInput)
CREATE TABLE IF NOT EXISTS instances (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(45) NULL,
    uid VARCHAR(64) NULL,
    security_token VARCHAR(64) NULL,
    state TINYINT NOT NULL DEFAULT 0,
    submission_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    input LONGTEXT NOT NULL
) ENGINE = InnoDB;

-- computing the formula candidates and trees of an instance (SiriusWebWorker)
CREATE TABLE IF NOT EXISTS TREE_JOB (
    instance_id BIGINT PRIMARY KEY,
    prefix VARCHAR(255) NOT NULL,
    state TINYINT NOT NULL DEFAULT 1,
    submitted DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    finished DATETIME(3) NULL,
    error_message TEXT NULL,
    number_of_candidates INT NOT NULL DEFAULT 0,
    number_of_processed_candidates INT NOT NULL DEFAULT 0,
    counted BOOLEAN NOT NULL DEFAULT FALSE,
    INDEX tree_job_queue_index (prefix, state, submitted),
    FOREIGN KEY (instance_id) REFERENCES instances (id) ON DELETE CASCADE
) ENGINE = InnoDB;

-- the formula candidates of an instance with their trees; candidate_id is the candidate's rank
CREATE TABLE IF NOT EXISTS tree_results (
    instance_id BIGINT NOT NULL,
    candidate_id INT NOT NULL,
    formula VARCHAR(255) NOT NULL,
    json_tree LONGTEXT NOT NULL,
    score DOUBLE NOT NULL,
    tree_score DOUBLE NOT NULL,
    iso_score DOUBLE NOT NULL,
    flags BIGINT NOT NULL,
    `databases` VARCHAR(1024) NULL,
    PRIMARY KEY (instance_id, candidate_id),
    FOREIGN KEY (instance_id) REFERENCES instances (id) ON DELETE CASCADE
) ENGINE = InnoDB;

-- searching the structures of one formula candidate (FingerIdWebWorker)
CREATE TABLE IF NOT EXISTS FINGERPRINT_JOB (
    instance_id BIGINT NOT NULL,
    candidate_id INT NOT NULL,
    prefix VARCHAR(255) NOT NULL,
    state TINYINT NOT NULL DEFAULT 1,
    submitted DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    finished DATETIME(3) NULL,
    error_message TEXT NULL,
    number_of_compound_candidates INT NULL,
    counted BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (instance_id, candidate_id),
    INDEX fingerprint_job_queue_index (prefix, state, submitted),
    FOREIGN KEY (instance_id) REFERENCES instances (id) ON DELETE CASCADE
) ENGINE = InnoDB;

-- the structure candidates of a formula candidate, ranked by the search
CREATE TABLE IF NOT EXISTS compound_results (
    instance_id BIGINT NOT NULL,
    candidate_id INT NOT NULL,
    `rank` INT NOT NULL,
    inchi_key_1 VARCHAR(14) NOT NULL,
    inchi TEXT NULL,
    smiles TEXT NULL,
    name TEXT NULL,
    flags BIGINT NOT NULL,
    score DOUBLE NOT NULL,
    match_score DOUBLE NOT NULL,
    PRIMARY KEY (instance_id, candidate_id, `rank`),
    FOREIGN KEY (instance_id) REFERENCES instances (id) ON DELETE CASCADE
) ENGINE = InnoDB;

-- fingerprint prediction for a tree and spectrum sent by the desktop program; predictors are the
-- bits of fingeriddb.job.PredictorType the job needs; platt and iokr are JSON arrays of numbers
CREATE TABLE IF NOT EXISTS SIRIUS_FINGERID_JOB (
    job_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    prefix VARCHAR(255) NOT NULL,
    predictors BIGINT NOT NULL,
    ip VARCHAR(45) NULL,
    uid VARCHAR(64) NULL,
    json_tree LONGTEXT NULL,
    ms LONGTEXT NULL,
    state TINYINT NOT NULL DEFAULT 1,
    submitted DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
    finished DATETIME(3) NULL,
    error_message TEXT NULL,
    platt LONGTEXT NULL,
    iokr LONGTEXT NULL,
    counted BOOLEAN NOT NULL DEFAULT FALSE,
    INDEX sirius_fingerid_job_queue_index (prefix, state, submitted)
) ENGINE = InnoDB;

-- quality of the predictors of a model as a worker loaded it (per predicted fingerprint)
CREATE TABLE IF NOT EXISTS statistics (
    prefix VARCHAR(255) NOT NULL,
    predictors BIGINT NOT NULL,
    fingerid_version VARCHAR(64) NOT NULL,
    model_version VARCHAR(64) NOT NULL,
    confidence_bio LONGTEXT NULL,
    confidence_pubchem LONGTEXT NULL,
    covariance_tree LONGTEXT NULL,
    submitted DATETIME(3) NOT NULL,
    PRIMARY KEY (prefix, predictors, fingerid_version, model_version)
) ENGINE = InnoDB;

CREATE TABLE IF NOT EXISTS statistics_features (
    prefix VARCHAR(255) NOT NULL,
    predictors BIGINT NOT NULL,
    fingerid_version VARCHAR(64) NOT NULL,
    model_version VARCHAR(64) NOT NULL,
    real_index INT NOT NULL,
    tp DOUBLE NOT NULL,
    fp DOUBLE NOT NULL,
    tn DOUBLE NOT NULL,
    fn DOUBLE NOT NULL,
    PRIMARY KEY (prefix, predictors, fingerid_version, model_version, real_index),
    FOREIGN KEY (prefix, predictors, fingerid_version, model_version)
        REFERENCES statistics (prefix, predictors, fingerid_version, model_version) ON DELETE CASCADE
) ENGINE = InnoDB;

-- finished jobs per day (sirius: TREE_JOB, fingerid: FINGERPRINT_JOB, batch: SIRIUS_FINGERID_JOB)
CREATE TABLE IF NOT EXISTS usage_stats (
    day DATE PRIMARY KEY,
    sirius INT NOT NULL DEFAULT 0,
    fingerid INT NOT NULL DEFAULT 0,
    batch INT NOT NULL DEFAULT 0,
    errors INT NOT NULL DEFAULT 0
) ENGINE = InnoDB;

-- the same per user and location
CREATE TABLE IF NOT EXISTS user_stats (
    day DATE NOT NULL,
    uid VARCHAR(64) NOT NULL,
    continent VARCHAR(64) NOT NULL,
    country VARCHAR(128) NOT NULL,
    city VARCHAR(128) NOT NULL,
    sirius INT NOT NULL DEFAULT 0,
    fingerid INT NOT NULL DEFAULT 0,
    batch INT NOT NULL DEFAULT 0,
    errors INT NOT NULL DEFAULT 0,
    PRIMARY KEY (day, uid, continent, country, city)
) ENGINE = InnoDB;

-- announcements shown by the desktop program from begin to end (inclusive); a version bound that
-- is NULL does not restrict
CREATE TABLE IF NOT EXISTS news (
    id INT AUTO_INCREMENT PRIMARY KEY,
    begin DATE NOT NULL,
    end DATE NOT NULL,
    message TEXT NOT NULL,
    min_gui_version VARCHAR(32) NULL,
    max_gui_version VARCHAR(32) NULL
) ENGINE = InnoDB;
