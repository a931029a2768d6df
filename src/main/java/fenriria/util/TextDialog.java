/*
 * Builds a non-modal AWT dialog with a caption, a read-only monospaced text area and an OK button
 * in one column, sized to fit and centred over its parent. Text reaches the area through
 * insertString, or line by line from a URL through insertFile. OK disposes the dialog.
 */
package fenriria.util;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
  * the class TextDialog is a dialog box for writing information in a 
  * text area box.
  *
  */

public class TextDialog extends Dialog {
    private TextArea mTextArea = new TextArea("", 20, 65, TextArea.SCROLLBARS_BOTH);

    /**
     * The constructor for TextDialog.
     */
    public TextDialog (Frame parent, String title, String info) {
		// false makes the dialog non-modal, so showing it does not block the caller.
		super(parent, title, false);

		Button okButton = new Button("OK");
		Label infoLabel = new Label(info);
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		setLayout(gbl);

		mTextArea.setEditable(false);

		okButton.addActionListener(new TextOkButton());
		// REMAINDER ends the row after each component, stacking them vertically with 5-pixel gaps
		// above and below.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 0, 5, 0);

		gbl.setConstraints(infoLabel, gbc);
		gbl.setConstraints(mTextArea, gbc);
		add(infoLabel);
		add(mTextArea);

		gbl.setConstraints(okButton, gbc);
		add(okButton);

		addWindowListener(new DialogWindowListener());

		mTextArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

		pack();

		Dimension dd = getPreferredSize();
		dd.height += 10;
		dd.width  += 10;
		setSize(dd);

		Point pp = parent.getLocation();
		Dimension tt = parent.getSize();
		dd = getSize();
		// Offsets the parent's corner by half the size difference; for example, a 500x400 dialog
		// over an 800x600 parent lands 150 right and 100 down from the parent's corner.
		pp.translate((tt.width-dd.width)/2,(tt.height-dd.height)/2);
		setLocation(pp);
    }

    public void insertString (String string) {
		mTextArea.append(string);
		mTextArea.append("\n");
    }

    public boolean insertFile (URL url) {
		if ( url != null ) {
	    	// The reader is closed on every path. On IOException, lines already appended stay in
	    	// the area and false is returned.
	    	try (BufferedReader scriptFile = new BufferedReader(new InputStreamReader(new BufferedInputStream(url.openStream())))) {
				String inputString;

				while ( (inputString = scriptFile.readLine()) != null ) {
					mTextArea.append(inputString);
					mTextArea.append("\n");
				}
		    	return true;
	    	} catch ( IOException e ) {
				return false;
	    	}
		} else {
	    	return false;
		}
    }

    class TextOkButton implements ActionListener {
		public void actionPerformed (ActionEvent evt) {
		    dispose();
		}
    }
}
