package de.cydaria.bioinf.sirius;

/**
 * Follows an identification: init with the number of candidates, an update after each tree,
 * finished at the end.
 */
public interface Progress {

    void init(double maxProgress);

    void update(double currentProgress, double maxProgress, String value, Feedback feedback);

    void finished();

    void info(String message);

    /**
     * reports nothing
     */
    class Quiet implements Progress {
        @Override
        public void init(double maxProgress) {
        }

        @Override
        public void update(double currentProgress, double maxProgress, String value, Feedback feedback) {
        }

        @Override
        public void finished() {
        }

        @Override
        public void info(String message) {
        }
    }
}
