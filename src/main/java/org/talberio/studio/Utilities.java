package org.talberio.studio;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class Utilities {

	/** A pair of objects. */
	public static class Tuple {
		public Object ob1;
		public Object ob2;

		public Tuple(Object ob1, Object ob2) {
			this.ob1 = ob1;
			this.ob2 = ob2;
		}
	}

	/**
	 * Modal Yes/No question. getAnswer() gives 0 for Yes, 1 for No, 2 for Cancel and -1 when the
	 * window was closed.
	 */
	public static class QuestionDialog extends JDialog implements ActionListener {
		private static final long serialVersionUID = 1L;

		private int answer = -1;
		private final JButton yes = new JButton("Yes"), no = new JButton("No"), cancel = new JButton("Cancel");

		/**
		 * @param withCancel
		 *            - adds a Cancel button.
		 * @param resizable
		 *            - the dialog can be resized.
		 * @param show
		 *            - shows the dialog at once; the constructor returns when it is answered.
		 */
		public QuestionDialog(JDialog owner, String title, String msg, boolean withCancel, boolean resizable,
				boolean show) {
			super(owner, title, true);
			JTextArea text = new JTextArea(msg);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setColumns(35);
			text.setBackground(getBackground());
			text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			JPanel buttons = new JPanel();
			buttons.add(yes);
			buttons.add(no);
			if (withCancel)
				buttons.add(cancel);
			yes.addActionListener(this);
			no.addActionListener(this);
			cancel.addActionListener(this);
			getContentPane().add(text, BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setResizable(resizable);
			pack();
			setLocationRelativeTo(owner);
			if (show)
				setVisible(true);
		}

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			answer = src == yes ? 0 : src == no ? 1 : 2;
			dispose();
		}

		public int getAnswer() {
			return answer;
		}
	}
}
