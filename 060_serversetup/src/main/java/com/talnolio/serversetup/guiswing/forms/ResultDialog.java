/*
 * Shows a list of changed files above a read-only, terminal-styled text area, with a Close button.
 * The constructor builds the widgets, feeds each ChangedFile into a private list model, installs
 * that model on the JList and sets the terminal text. The default JList renderer shows each entry
 * through its toString. Double-clicking an entry opens a modal FileBodyDialog with that file's
 * text.
 */
package com.talnolio.serversetup.guiswing.forms;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JList;
import javax.swing.LayoutStyle;

/**
 * An JDialog to host the result list and Terminal to Execute (mostly a plain
 * JTextArea with background)
 */
public class ResultDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = 6292045322695830091L;

	/**
	 * Holds ChangedFile entries in insertion order; the shown code only ever adds to it.
	 */
	private static class ChangedListModel implements javax.swing.ListModel {

		private final List<ChangedFile> changedList = new ArrayList<ChangedFile>();
		/**
		 * Filled by the JList when this model is installed on it through setModel.
		 */
		private final List<javax.swing.event.ListDataListener> listeners = new ArrayList<javax.swing.event.ListDataListener>();

		/**
		 * Interface ListModel
		 */
		public int getSize() {
			return changedList.size();
		}

		/**
		 * Interface ListModel
		 */
		public Object getElementAt(int index) {
			return changedList.get(index);
		}

		/**
		 * Interface ListModel
		 */
		public void addListDataListener(
				javax.swing.event.ListDataListener listener) {
			listeners.add(listener);
		}

		/**
		 * Interface ListModel
		 */
		public void removeListDataListener(
				javax.swing.event.ListDataListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Public API method
		 * 
		 * @param item
		 *            the changed file to add
		 */
		public void addItem(ChangedFile item) {
			if (item != null) {
				changedList.add(item);
				for (javax.swing.event.ListDataListener listener : listeners) {
					// Each add reports a one-index interval at the new last position; for example,
					// the third item gives 2..2.
					listener.contentsChanged(new javax.swing.event.ListDataEvent(
							this, javax.swing.event.ListDataEvent.INTERVAL_ADDED,
							changedList.size() - 1, changedList.size() - 1));
				}
			}
		}
	}

	/**
	 * One model per dialog, filled by the constructor before the list receives it.
	 */
	private final ChangedListModel model = new ChangedListModel();

	private javax.swing.JButton buttonClose;
	private javax.swing.JList listOfChanged;
	private javax.swing.JScrollPane scrollChangedList;
	private javax.swing.JScrollPane scrollTerminal;
	private javax.swing.JTextArea textAreaTerminal;

	/**
	 * Creates new ResultDialog
	 * 
	 * @param parent
	 * @param modal
	 */
	public ResultDialog(String title, java.awt.Frame parent, boolean modal,
			String terminal, List<ChangedFile> changedFiles) {
		// The terminal text is shown as given.
		super(parent, modal);
		initComponents();
		// A null title becomes an empty string.
		this.setTitle(title != null ? title : "");
		// A null or empty list leaves the list view empty; null entries are dropped by addItem.
		if (changedFiles != null && !changedFiles.isEmpty()) {
			for (ChangedFile f : changedFiles) {
				model.addItem(f);
			}
		}
		// Installed after filling, so the list registers its listener only now and reads all
		// entries at once; the adds above notified no one.
		listOfChanged.setModel(model);
		this.textAreaTerminal.setText(terminal);
		// Runs after pack, so centering uses the final size.
		setLocationRelativeTo(parent);
	}

	/**
	 * Generated code...
	 */
	private void initComponents() {
		// <editor-fold defaultstate="collapsed" desc="Generated Code">
		scrollChangedList = new javax.swing.JScrollPane();
		listOfChanged = new javax.swing.JList();
		buttonClose = new javax.swing.JButton();
		scrollTerminal = new javax.swing.JScrollPane();
		textAreaTerminal = new javax.swing.JTextArea();

		// Disposing on frame close matches what the Close button does.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		scrollChangedList.setBorder(javax.swing.BorderFactory
				.createTitledBorder("Changed files"));

		listOfChanged.setModel(new javax.swing.AbstractListModel() {
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4",
					"Item 5" };

			public int getSize() {
				return strings.length;
			}

			public Object getElementAt(int i) {
				return strings[i];
			}
		});
		listOfChanged
				.setToolTipText("The list of generated or changed files, clickable");
		// Clicks are handled in listOfChangedMouseClicked, which opens the file text on a
		// double-click.
		listOfChanged.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				listOfChangedMouseClicked(evt);
			}
		});
		scrollChangedList.setViewportView(listOfChanged);

		buttonClose.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/images/door_in.png"))); // NOI18N
		buttonClose.setText("Close");
		buttonClose.setToolTipText("Close the window");
		buttonClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonCloseActionPerformed(evt);
			}
		});

		textAreaTerminal.setEditable(false);
		// A grey background with pale green text gives the area its terminal look.
		textAreaTerminal.setBackground(new java.awt.Color(153, 153, 153));
		textAreaTerminal.setColumns(20);
		textAreaTerminal
				.setForeground(new java.awt.Color(204, 255, 153));
		textAreaTerminal.setRows(5);
		textAreaTerminal.setToolTipText("The Terminal output for the process");
		scrollTerminal.setViewportView(textAreaTerminal);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally the terminal starts at 513 pixels and stretches, the changed-files pane
		// shares that width, and a flexible gap right-aligns the Close button.
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																scrollTerminal,
																GroupLayout.DEFAULT_SIZE,
																513,
																Short.MAX_VALUE)
														.addComponent(
																scrollChangedList,
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																layout
																		.createSequentialGroup()
																		.addGap(
																				0,
																				0,
																				Short.MAX_VALUE)
																		.addComponent(
																				buttonClose)))
										.addContainerGap()));
		// Vertically the changed-files pane is fixed at 88 pixels, the terminal takes all spare
		// height from 218, and the button stays at the bottom.
		layout
				.setVerticalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(scrollChangedList,
												GroupLayout.PREFERRED_SIZE, 88,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(scrollTerminal,
												GroupLayout.DEFAULT_SIZE, 218,
												Short.MAX_VALUE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(buttonClose)
										.addContainerGap()));

		pack();
	}// </editor-fold>

	private void buttonCloseActionPerformed(java.awt.event.ActionEvent evt) {
		dispose();
	}

	private void listOfChangedMouseClicked(java.awt.event.MouseEvent evt) {
		JList theList = (JList) evt.getSource();
		// Single clicks only select; two clicks open the file text.
		if (evt.getClickCount() == 2) {
			// locationToIndex gives the nearest cell, or -1 for an empty list, so double-clicking
			// blank space below the last entry opens that last entry.
			int index = theList.locationToIndex(evt.getPoint());
			if (index >= 0) {
				ChangedFile element = (ChangedFile) model.getElementAt(index);
				// With a null parent the file dialog centers on the screen, and because it is
				// modal this handler waits until it is closed.
				new FileBodyDialog(null, true, element).setVisible(true);
			}
		}
	}

}
