#!/bin/sh
# The job script SGE runs for a backup worker (SGEExecutor):
#   qsub -pe threads N -q QUEUE -o LOG -e LOG bin/sgeWorker.sh bin/worker -t START --backup ...
# It runs the given worker command on the execution host; its output goes to the job's log.
echo "backup worker: job ${JOB_ID:-?} on $(hostname), $*"
exec "$@"
