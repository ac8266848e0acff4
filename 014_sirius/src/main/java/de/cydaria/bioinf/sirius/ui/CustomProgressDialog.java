package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.sirius.algorithm.TaskCancelledException;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs a long task off the event thread while a modal dialog shows its progress and offers
 * Cancel. {@link #start} blocks until the task ends and returns its result.
 */
public class CustomProgressDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** A task that reports its progress. */
    public interface NotifiableTask {
        Object run(NotifiableProgressListener listener) throws Exception;
    }

    /** What a task reports to, and asks whether it was cancelled. */
    public interface NotifiableProgressListener {
        void start();

        void setValue(int value);

        void finish();

        boolean isCancelled();
    }

    private final JProgressBar progressBar;
    private final JLabel note = new JLabel(" ");
    private final String noteFormat;
    private volatile boolean cancelled;
    private volatile boolean done;
    private Object result;
    private Throwable failure;

    private CustomProgressDialog(JFrame parent, String title, String noteFormat, int min, int max) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.noteFormat = noteFormat;
        progressBar = new JProgressBar(min, max);
        progressBar.setIndeterminate(true);
        JButton cancel = new JButton("Cancel");
        cancel.setName("cancel");
        cancel.addActionListener(e -> cancel());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(note, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(cancel);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(350, 130);
        setLocationRelativeTo(parent);
    }

    private void cancel() {
        cancelled = true;
        note.setText("Cancelling...");
    }

    /**
     * Runs the task with a progress dialog over the parent frame. Returns the task's result;
     * throws {@link TaskCancelledException} if the user cancelled, and passes on whatever the
     * task threw (also errors such as OutOfMemoryError).
     *
     * @param noteFormat format of the progress note, given the current value (e.g. "%2d percent done")
     */
    public static Object start(JFrame parent, String title, final NotifiableTask task, String noteFormat, int min, int max) throws Exception {
        final CustomProgressDialog dialog = new CustomProgressDialog(parent, title, noteFormat, min, max);
        final NotifiableProgressListener listener = new NotifiableProgressListener() {
            public void start() {
                SwingUtilities.invokeLater(() -> dialog.progressBar.setIndeterminate(true));
            }

            public void setValue(final int value) {
                SwingUtilities.invokeLater(() -> {
                    dialog.progressBar.setIndeterminate(false);
                    dialog.progressBar.setValue(value);
                    if (dialog.noteFormat != null && !dialog.cancelled) {
                        dialog.note.setText(String.format(dialog.noteFormat, value));
                    }
                });
            }

            public void finish() {
                SwingUtilities.invokeLater(() -> {
                    dialog.progressBar.setIndeterminate(false);
                    dialog.progressBar.setValue(dialog.progressBar.getMaximum());
                });
            }

            public boolean isCancelled() {
                return dialog.cancelled;
            }
        };
        Thread worker = new Thread(() -> {
            try {
                dialog.result = task.run(listener);
            } catch (Throwable t) {
                dialog.failure = t;
            } finally {
                SwingUtilities.invokeLater(() -> {
                    dialog.done = true;
                    dialog.setVisible(false);
                    dialog.dispose();
                });
            }
        }, "progress-task");
        worker.setDaemon(true);
        worker.start();
        if (SwingUtilities.isEventDispatchThread()) {
            // the modal dialog keeps the events flowing until the worker has closed it
            dialog.setVisible(true);
        } else {
            SwingUtilities.invokeLater(() -> {
                if (!dialog.done) {
                    dialog.setVisible(true);
                }
            });
            worker.join();
        }
        worker.join();
        if (dialog.failure instanceof Exception) {
            throw (Exception) dialog.failure;
        } else if (dialog.failure instanceof Error) {
            throw (Error) dialog.failure;
        } else if (dialog.failure != null) {
            throw new Exception(dialog.failure);
        }
        if (dialog.cancelled) {
            throw new TaskCancelledException();
        }
        return dialog.result;
    }
}
