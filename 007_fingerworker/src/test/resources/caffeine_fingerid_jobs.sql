-- The two jobs of a FINGER_ID worker for the prefix Default, after a SIRIUS worker finished the
-- tree job of caffeine_tree_job.sql: a FINGERPRINT_JOB that searches the structures of the
-- instance's formula candidate 1 (its tree in tree_results), and a SIRIUS_FINGERID_JOB as the
-- desktop program sends it (predictors 1 = CSI_FINGERID_POSITIVE; the tree JSON, here the same
-- tree, and the spectrum as .ms text) that asks for the predicted Platt probabilities.
SET @instance = (SELECT MAX(id) FROM instances WHERE security_token = 'caffeine-demo');
INSERT INTO FINGERPRINT_JOB (instance_id, candidate_id, prefix, state) VALUES (@instance, 1, 'Default', 1);
INSERT INTO SIRIUS_FINGERID_JOB (prefix, predictors, ip, json_tree, ms, state)
    SELECT 'Default', 1, '127.0.0.1', json_tree, CONCAT_WS('\n', '>compound Caffeine', '>parentmass 195.0877', '>ionization [M+H]+', '',
        '>ms1', '195.0878 1000', '196.0904 103', '197.0921 9', '211.0601 40', '',
        '>collision 30 eV', '42.0339 120', '56.0494 80', '69.0448 150', '83.0605 100', '110.0712 300', '138.0663 1000', '195.0876 600', ''), 1
    FROM tree_results WHERE instance_id = @instance AND candidate_id = 1;
