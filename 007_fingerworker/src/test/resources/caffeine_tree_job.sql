-- A tree job as the web service submits it: the instance (the request: MS1 and MS/MS spectrum of
-- caffeine [M+H]+ as in core's hand-made caffeine.ms, CHNOPS, 10 ppm; JSON of
-- fingeriddb.JsonSerializer.writeMsInput) and its TREE_JOB (SUBMITTED) for the prefix Default.
INSERT INTO instances (ip, security_token, state, input) VALUES ('127.0.0.1', 'caffeine-demo', 1,
    '{"parentMz":195.0877,"allowedElements":1,"ionization":["[M+H]+"],"ppm":10.0,"spectra":[{"ms1":true,"mz":[195.0878,196.0904,197.0921,211.0601],"int":[1000,103,9,40]},{"ms1":false,"mz":[42.0339,56.0494,69.0448,83.0605,110.0712,138.0663,195.0876],"int":[120,80,150,100,300,1000,600]}]}');
INSERT INTO TREE_JOB (instance_id, prefix, state) VALUES (LAST_INSERT_ID(), 'Default', 1);
