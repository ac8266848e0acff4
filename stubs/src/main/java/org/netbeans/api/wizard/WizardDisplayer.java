/*
 * Stand-in for the Swing wizard library's WizardDisplayer (org.netbeans.api.wizard): a small
 * working implementation written from the callers in 014_sirius. It shows a wizard in a modal
 * dialog with a list of the steps, the current page, the page's problem, and the buttons
 * Help (when a help action is given), < Back, Next >, Finish and Cancel. A deferred navigation
 * result runs on a worker thread while a progress bar is shown.
 */
package org.netbeans.api.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public final class WizardDisplayer {

    private final Wizard wizard;
    private final List<WizardPage> pages;
    private final Map<Object, Object> data;
    private final JDialog dialog;
    private final JPanel pageHolder = new JPanel(new BorderLayout());
    private final DefaultListModel stepsModel = new DefaultListModel();
    private final JList steps = new JList(stepsModel);
    private final JLabel problem = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel progressText = new JLabel(" ");
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");
    private int current = -1;
    private boolean busy;
    private Object result;

    private WizardDisplayer(Wizard wizard, Rectangle bounds, Action help, Map initialProperties) {
        this.wizard = wizard;
        this.pages = wizard.getPages();
        this.data = wizard.getWizardData();
        if (initialProperties != null) {
            data.putAll(initialProperties);
        }
        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        dialog = new JDialog(owner instanceof Frame ? owner : null, wizard.getTitle(), java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("wizard");
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        for (WizardPage page : pages) {
            stepsModel.addElement(page.getStepDescription());
        }
        steps.setEnabled(false);
        steps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane stepsScroll = new JScrollPane(steps);
        stepsScroll.setPreferredSize(new Dimension(160, 100));
        stepsScroll.setBorder(BorderFactory.createTitledBorder("Steps"));

        problem.setName("problem");
        problem.setForeground(Color.RED.darker());
        progressBar.setVisible(false);
        progressText.setVisible(false);
        JPanel south = new JPanel(new BorderLayout());
        JPanel status = new JPanel(new BorderLayout(5, 5));
        status.add(problem, BorderLayout.NORTH);
        status.add(progressText, BorderLayout.CENTER);
        status.add(progressBar, BorderLayout.SOUTH);
        status.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        south.add(status, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (help != null) {
            JButton helpButton = new JButton(help);
            helpButton.setName("help");
            buttons.add(helpButton);
        }
        back.setName("back");
        next.setName("next");
        finish.setName("finish");
        cancel.setName("cancel");
        buttons.add(back);
        buttons.add(next);
        buttons.add(finish);
        buttons.add(cancel);
        south.add(buttons, BorderLayout.SOUTH);

        back.addActionListener(e -> back());
        next.addActionListener(e -> next());
        finish.addActionListener(e -> finish());
        cancel.addActionListener(e -> cancel());

        pageHolder.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(stepsScroll, BorderLayout.WEST);
        dialog.getContentPane().add(pageHolder, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);

        showPage(0);
        dialog.pack();
        if (bounds != null) {
            dialog.setBounds(bounds);
        } else {
            dialog.setLocationRelativeTo(owner);
        }
    }

    /** Shows the wizard modally; returns the result producer's answer, or null if cancelled. */
    public static Object showWizard(Wizard wizard) {
        return showWizard(wizard, null, null, null);
    }

    /**
     * Shows the wizard modally at the given bounds (or centred when null), with a Help button
     * for the given action (none when null), and the initial wizard data.
     */
    public static Object showWizard(Wizard wizard, Rectangle bounds, Action help, Map initialProperties) {
        WizardDisplayer displayer = new WizardDisplayer(wizard, bounds, help, initialProperties);
        displayer.dialog.setVisible(true);
        return displayer.result;
    }

    private WizardPage page() {
        return pages.get(current);
    }

    private void showPage(int index) {
        if (current >= 0) {
            page().setProblemListener(null);
        }
        current = index;
        WizardPage page = page();
        pageHolder.removeAll();
        pageHolder.add(page, BorderLayout.CENTER);
        steps.setSelectedIndex(index);
        problem.setText(" ");
        page.setProblemListener(new WizardPage.ProblemListener() {
            public void problemChanged(WizardPage p, String text) {
                updateButtons();
            }
        });
        page.showingPage();
        pageHolder.revalidate();
        pageHolder.repaint();
        updateButtons();
    }

    private void updateButtons() {
        String text = current >= 0 ? page().getProblem() : null;
        problem.setText(text == null ? " " : text);
        boolean ok = text == null && !busy;
        boolean last = current == pages.size() - 1;
        back.setEnabled(!busy && current > 0);
        next.setEnabled(ok && !last);
        finish.setEnabled(ok && last);
        cancel.setEnabled(!busy);
    }

    private String stepName() {
        return page().getStepId();
    }

    private void back() {
        handle(page().allowBack(stepName(), data, wizard), () -> showPage(current - 1));
    }

    private void next() {
        // Next always shows the page after the current one in the fixed page list. The real
        // library can also branch to steps chosen from the wizard data, which this displayer does
        // not follow.
        handle(page().allowNext(stepName(), data, wizard), () -> showPage(current + 1));
    }

    private void finish() {
        handle(page().allowFinish(stepName(), data, wizard), this::produceResult);
    }

    private void produceResult() {
        try {
            Object r = wizard.getResultProducer().finish(data);
            if (r instanceof WizardPanelNavResult && ((WizardPanelNavResult) r).isDeferredComputation()) {
                handle((WizardPanelNavResult) r, this::close);
                return;
            }
            result = r;
            dialog.dispose();
        } catch (WizardException e) {
            problem.setText(e.getMessage());
        }
    }

    /**
     * After a deferred finish, this disposes the dialog without storing the object passed to
     * finished, so showWizard returns null. In the real library, that object is what showWizard
     * returns.
     */
    private void close() {
        dialog.dispose();
    }

    private void cancel() {
        if (busy) {
            return;
        }
        if (wizard.getResultProducer() == null || wizard.getResultProducer().cancel(data)) {
            result = null;
            dialog.dispose();
        }
    }

    /** Carries out a navigation answer: go on, stay, or run the deferred work first. */
    private void handle(WizardPanelNavResult answer, Runnable onProceed) {
        if (answer == null || !answer.isDeferredComputation()) {
            if (answer == null || answer.isProceed()) {
                onProceed.run();
            }
            return;
        }
        busy = true;
        updateButtons();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(true);
        progressText.setVisible(true);
        Handle handle = new Handle(onProceed);
        Thread worker = new Thread(() -> {
            try {
                answer.start(data, handle);
            } catch (Throwable t) {
                handle.failed(String.valueOf(t.getMessage()), true);
            }
        }, "wizard-deferred-result");
        worker.setDaemon(true);
        worker.start();
    }

    private void endBusy() {
        busy = false;
        progressBar.setVisible(false);
        progressText.setVisible(false);
    }

    private final class Handle implements ResultProgressHandle {
        private final Runnable onProceed;
        private boolean done;

        Handle(Runnable onProceed) {
            this.onProceed = onProceed;
        }

        public void setBusy(final String description) {
            SwingUtilities.invokeLater(() -> {
                progressBar.setIndeterminate(true);
                progressText.setText(description);
            });
        }

        public void setProgress(final String description, final int currentStep, final int totalSteps) {
            SwingUtilities.invokeLater(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setMaximum(totalSteps);
                progressBar.setValue(currentStep);
                progressText.setText(description);
            });
        }

        public synchronized void finished(final Object r) {
            if (done) {
                return;
            }
            done = true;
            SwingUtilities.invokeLater(() -> {
                endBusy();
                updateButtons();
                if (r != WizardPanelNavResult.REMAIN_ON_PAGE) {
                    onProceed.run();
                }
            });
        }

        public synchronized void failed(final String message, final boolean canNavigateBack) {
            if (done) {
                return;
            }
            done = true;
            SwingUtilities.invokeLater(() -> {
                endBusy();
                updateButtons();
                problem.setText(message);
                back.setEnabled(canNavigateBack && current > 0);
            });
        }
    }

}
