/*
 * Shows a modal AWT dialog with one left-aligned label per question line above Yes, No and Cancel
 * buttons, centred over its parent. The constructor ends by showing the dialog, and because the
 * dialog is modal, that call blocks until a button disposes it. The caller then reads getAnswer,
 * which is true only after Yes.
 */
package fenriria.util;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
  * the class YesNoDialog is a dialog box for questions that results in
  * a Y/N answer.
  *
  */

public class YesNoDialog extends Dialog {

	/**
     * The constructor for YesNoDialog.
     */
    public YesNoDialog (Frame parent, String[] info) {
		super(parent, "Question?", true);

		// One row per entry in info; the array must not be null.
		Panel labels = new Panel(new GridLayout(info.length, 1));
		Panel buttons = new Panel(new GridLayout(1, 3, 5, 0));
		Button okButton = new Button("Yes");
		Button noButton = new Button("No");
		Button cancelButton = new Button("Cancel");
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		setLayout(gbl);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 0, 5, 0);

		for ( int ii = 0; ii < info.length; ii++ ) {
	    	labels.add(new Label(info[ii], Label.LEFT));
		}
		gbl.setConstraints(labels, gbc);
		add(labels);

		okButton.addActionListener(new YesButton());
		noButton.addActionListener(new NoButton());
		// Cancel shares the No listener, so both leave the answer false.
		cancelButton.addActionListener(new NoButton());
		buttons.add(okButton);
		buttons.add(noButton);
		buttons.add(cancelButton);
		gbl.setConstraints(buttons, gbc);
		add(buttons);

		addWindowListener(new DialogWindowListener());

		pack();

		Dimension dd = getPreferredSize();
		dd.height += 10;
		dd.width  += 10;
		setSize(dd);

		Point pp = parent.getLocation();
		Dimension tt = parent.getSize();
		dd = getSize();
		pp.translate((tt.width-dd.width)/2,(tt.height-dd.height)/2);
		setLocation(pp);

		show();
    }

    /**
     * Field initializers run before the constructor body, so the answer is already false when the
     * dialog is shown.
     */
    private boolean mAnswer = false;

    public boolean getAnswer () {
    	return mAnswer;
    }

    class YesButton implements ActionListener {
		public void actionPerformed (ActionEvent evt) {
		    // The answer is set before dispose, so it is in place when the blocked constructor
		    // call returns to the caller.
		    mAnswer = true;
		    dispose();
		}
    }

    class NoButton implements ActionListener {
		public void actionPerformed (ActionEvent evt) {
		    dispose();
		}
    }
}
