/*
 * Shows three chained combo boxes (Java version, target environment, OS) filled from a
 * PlutoInfoContainer tree, with a scrollable column of instruction components below them. Picking
 * a Java version refills the environment combo from that record's children. Picking an environment
 * refills the OS combo, and picking an OS rebuilds the column through fillPanelForRecord. That
 * method asks the optional Customer for leading and trailing components and converts each child
 * record and its items with PlutoComponentConverter. After setup, index 0 of each combo holds a
 * prompt string, so an index below 1 means nothing is chosen. setPath selects entries by name and
 * can insert missing ones, clearing the allowActionFor flags so the inserted entry's handler does
 * not run.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class ManualPanel extends JPanel {

  private static final long serialVersionUID = -5649029190523181171L;

  /**
   * Its root records become the entries of the Java version combo.
   */
  private final PlutoInfoContainer dataSource;
  /**
   * When set, the OS combo is hidden and getSelectedPath reports this id whenever no OS entry is
   * selected.
   */
  private final String preselectedOsId; //nullable
  /**
   * May be null; every use below checks for null and falls back to no extra components, default
   * macros and a light theme.
   */
  private final Customer customer;
  /**
   * Viewport content of InfoScrollPane; it is emptied and refilled on every OS selection.
   */
  private final JPanel singlePanel;
  /**
   * Caps the panel's width in reshape and getMaximumSize; the height cap is Integer.MAX_VALUE, so
   * only the width is limited.
   */
  private final Dimension maxSize;

  /**
   * Placeholders written as ${{name}} in record text, which PlutoComponentConverter replaces; the
   * default is used only when the Customer's properties lack that key.
   */
  public static enum Macros {

    JREBEL_BASE("jrebel.base", "[/USER_HOME/].jrebel")
    , JREBEL_JAR_FOLDER("jrebel.home.jar", "/FOLDER.WHERE.JREBEL.JAR/")
    , JAVA_EXTRA_OPTIONS("java.extra.options", "")
    , JAVA_EXTRA_OPTIONS_D("java.extra.options.d", "")
    , JREBEL_JAR_FULL_PATH("jrebel.path.to.jar", "[/path/to/]jrebel.jar")
    , JREBEL_BOOTSTRAP_PATH("jrebel.path.to.bootstrap", "[/path/to/]jrebel-bootstrap.jar");

    private final String name;
    private final String dflt;

    @SuppressWarnings("javadoc")
    private Macros(String name, String dflt) {
      this.name = name;
      this.dflt = dflt;
    }

    public String getDefault() {
      return this.dflt;
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Callbacks for the host of this panel; all are invoked from fillPanelForRecord while the
   * content column is rebuilt.
   */
  public static interface Customer {

    void beforeSection();

    /**
     * Called with positions 1, 2, 3 and so on until it returns null; each non-null result is
     * placed above the numbered steps.
     */
    JComponent onStartOfSection(PlutoInfoContainer.Record sectionRecord, int linesCount);

    /**
     * Called after the numbered steps, continuing their numbering, until it returns null.
     */
    JComponent onEndOfSection(PlutoInfoContainer.Record sectionRecord, int linesCount);

    boolean isDarkTheme();

    /**
     * Properties returned here override the Macros defaults key by key; a null result means
     * defaults only.
     */
    Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String linkId);
  }

  /** {@inheritDoc} */
  @Override
  public void reshape(int x, int y, int width, int height) {
    // Clamps the width the parent assigns, e.g. maxWidth 700 offered 850 gives 700, so wider
    // layouts still cannot stretch the panel.
    super.reshape(x, y, Math.min(width, this.maxSize.width), height);
  }

  /** {@inheritDoc} */
  @Override
  public Dimension getMaximumSize() {
    return this.maxSize;
  }

  /**
   * Vertical stack used as the scroll pane's view; it follows the viewport's width and grows in
   * height, so only vertical scrolling is possible.
   */
  private static final class JScrollablePanel extends JPanel implements Scrollable {

    private static final long serialVersionUID = -8931459700448164529L;

    @SuppressWarnings("javadoc")
    public JScrollablePanel() {
      // Places each visible child at the full inner width and its preferred height, one below the
      // other; invisible children take no space.
      LayoutManager gbl = new LayoutManager() {

        /** {@inheritDoc} */
        @Override
        public void addLayoutComponent(String name, Component c) {
          /* default implementation */
        }

        /** {@inheritDoc} */
        @Override
        public void layoutContainer(Container parent) {
          Insets insets = parent.getInsets();
          Dimension size = parent.getSize();

          int width = size.width - insets.left - insets.right;
          int height = insets.top;
          int c = parent.getComponentCount();
          for (int i = 0; i < c; i++) {
            Component m = parent.getComponent(i);
            if (m.isVisible()) {
              m.setBounds(insets.left, height, width, m.getPreferredSize().height);
              // After setBounds above, this equals the child's preferred height, so the next child
              // starts right below it.
              height += m.getSize().height;
            }
          }
        }

        /** {@inheritDoc} */
        @Override
        public Dimension minimumLayoutSize(Container parent) {
          // Width is fixed at 100 while the height matches the preferred height, so the stack
          // never asks to be shorter than its content.
          return new Dimension(100, preferredLayoutSize(parent).height);
        }

        /** {@inheritDoc} */
        @Override
        public Dimension preferredLayoutSize(Container parent) {
          Insets insets = parent.getInsets();
          Dimension pref = new Dimension(0, 0);
          int c = parent.getComponentCount();
          for (int i = 0; i < c; i++) {
            Component m = parent.getComponent(i);
            if (m.isVisible()) {
              Dimension componentPreferredSize = parent.getComponent(i).getPreferredSize();
              pref.height += componentPreferredSize.height;
              // Preferred width is the widest visible child; preferred height is the sum of
              // visible children's heights.
              pref.width = Math.max(pref.width, componentPreferredSize.width);
            }
          }
          pref.width += insets.left + insets.right;
          pref.height += insets.top + insets.bottom;
          return pref;
        }

        /** {@inheritDoc} */
        @Override
        public void removeLayoutComponent(Component c) {
          /* default implementation */
        }
      };

      setLayout(gbl);
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getMinimumSize() {
      // Reports zero so the scroll pane can shrink the view freely.
      return new Dimension(0, 0);
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    /** {@inheritDoc} */
    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // Arrow and wheel steps scroll 10 pixels.
      return 10;
    }

    /** {@inheritDoc} */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A page scroll moves one visible extent less 10 pixels, e.g. a 300 pixel tall view moves
      // 290, leaving 10 pixels of overlap.
      return (orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width) - 10;
    }
    /** {@inheritDoc} */
    @Override
    public boolean getScrollableTracksViewportWidth() {
      // The view's width follows the viewport, matching the horizontal scroll bar that
      // initComponents disables.
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getScrollableTracksViewportHeight() {
      // The height follows the preferred height, so a tall column produces a vertical scroll bar.
      return false;
    }
  };

  @SuppressWarnings("javadoc")
  public ManualPanel(int maxWidth, PlutoInfoContainer container, String osName, Customer customer) {
    // Must run first: it creates the combos and the scroll pane that the following lines
    // configure.
    initComponents();
    this.singlePanel = new JScrollablePanel();
    this.InfoScrollPane.setBackground(singlePanel.getBackground());
    this.InfoScrollPane.setViewportBorder(null);
    // A transparent viewport with the view's background keeps the content area the same color as
    // the panel.
    this.InfoScrollPane.getViewport().setOpaque(false);
    this.InfoScrollPane.setViewportView(this.singlePanel);
    this.InfoScrollPane.setMaximumSize(new Dimension(maxWidth, Short.MAX_VALUE));
    this.InfoScrollPane.setMinimumSize(new Dimension(100, 100));
    this.maxSize = new Dimension(maxWidth, Integer.MAX_VALUE);

    this.customer = customer;
    this.preselectedOsId = osName;
    this.dataSource = container;
    // With a preselected OS the OS combo is hidden. Its id is still reported through
    // getSelectedPath.
    if (osName != null) {
      this.comboOS.setVisible(false);
    }

    // The combo listeners are already attached, so these item changes can reach the action
    // handlers; they see index 0 or -1 and treat it as no selection.
    this.comboJDK.removeAllItems();
    // The prompt at index 0 is what every index-minus-one check relies on.
    this.comboJDK.addItem("Select Java version");

    // Each root record becomes one Java version entry.
    for (PlutoInfoContainer.Record r : dataSource.getRoot().getRecords()) {
      comboJDK.addItem(r);
    }

    this.comboJDK.setSelectedIndex(0);

    this.comboOS.removeAllItems();
    this.comboOS.addItem("Select OS");

    // No Java version is selected yet, so this leaves the environment combo holding only its
    // prompt.
    updateViewForJDK();

    doLayout();
  }

  /** With a description, shown as the title above the choices. */
  public ManualPanel(int maxWidth, String description, PlutoInfoContainer container, String osName, Customer customer) {
    this(maxWidth, container, osName, customer);
    // Replaces the empty border set in initComponents with a titled one.
    panelCombo.setBorder(BorderFactory.createTitledBorder(description));
  }

  @SuppressWarnings("javadoc")
  public void selectPath(final String[] path) {
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        setPath(path, true);
      }
    });
  }

  // nullable items
  public String[] getSelectedPath() {
    String jdk = (this.comboJDK.getSelectedIndex() - 1 < 0) ? null : ((PlutoInfoContainer.Record) this.comboJDK.getSelectedItem()).getName();
    String server = (this.comboServer.getSelectedIndex() - 1 < 0) ? null : ((PlutoInfoContainer.Record) this.comboServer.getSelectedItem()).getName();
    String os = (this.comboOS.getSelectedIndex() - 1 < 0) ? null : ((PlutoInfoContainer.Record) this.comboOS.getSelectedItem()).getName();

    return new String[] { jdk, server, os == null ? this.preselectedOsId : os };
  }

  /**
   * Levels are nested: the environment is matched only when a Java version name is given, and the
   * OS only when an environment name is given. The array must therefore hold an entry for each
   * level reached. Matching ignores case and starts at index 1 to skip the prompt.
   */
  private void setPath(String[] path, boolean generateNotFoundItems) {

    // Null path returns.
    if (path == null) { // do nothing
      return;
    }

    Runnable rn = new Runnable() {

      public void run() {
        boolean found;

        if (path[0] != null) {

          found = false;

          for (int i = 1; i < comboJDK.getItemCount(); i++) {
            PlutoInfoContainer.Record r = (PlutoInfoContainer.Record) comboJDK.getItemAt(i);
            if (r.getName().equalsIgnoreCase(path[0])) {
              found = true;
              // This selection fires the Java version handler, which refills the environment combo
              // before the search below runs on it.
              comboJDK.setSelectedIndex(i);
              break;
            }
          }

          if (generateNotFoundItems == true && found == false) {
            // With the flag cleared, the handler does not run for the inserted record, so the
            // environment combo keeps its current entries; finally restores the flag even if
            // insertion throws.
            allowActionForJDK = false;
            try {
              PlutoInfoContainer.Record rec = new PlutoInfoContainer.Record(path[0]);
              comboJDK.addItem(rec);
              comboJDK.setSelectedItem(rec);
            } finally {
              allowActionForJDK = true;
            }
          }

          if (path[1] != null) {
            found = false;
            for (int i = 1; i < comboServer.getItemCount(); i++) {
              PlutoInfoContainer.Record r = (PlutoInfoContainer.Record) comboServer.getItemAt(i);
              if (r.getName().equalsIgnoreCase(path[1])) {
                found = true;
                comboServer.setSelectedIndex(i);
                break;
              }
            }

            if (generateNotFoundItems == true && found == false) {
              // Same suppression for an inserted environment entry, so the OS combo is not
              // refilled.
              allowActionForServer = false;
              try {
                PlutoInfoContainer.Record rec = new PlutoInfoContainer.Record(path[1]);
                comboServer.addItem(rec);
                comboServer.setSelectedItem(rec);
              } finally {
                allowActionForServer = true;
              }
            }

            if (path[2] != null) {
              found = false;
              for (int i = 1; i < comboOS.getItemCount(); i++) {
                PlutoInfoContainer.Record r = (PlutoInfoContainer.Record) comboOS.getItemAt(i);
                if (r.getName().equalsIgnoreCase(path[2])) {
                  found = true;
                  // Fires the OS handler, which rebuilds the content column for this record.
                  comboOS.setSelectedIndex(i);
                  break;
                }
              }

              if (generateNotFoundItems == true && found == false) {
                // An inserted OS entry does not trigger a content rebuild.
                allowActionForOS = false;
                try {
                  PlutoInfoContainer.Record rec = new PlutoInfoContainer.Record(path[2]);
                  comboOS.addItem(rec);
                  comboOS.setSelectedItem(rec);
                } finally {
                  allowActionForOS = true;
                }
              }
            }
          }
        }
      }
    };

    // On the event thread the selection runs at once, so nested calls from the handlers finish
    // before the caller continues; elsewhere it is queued.
    if (SwingUtilities.isEventDispatchThread()) {
      rn.run();
    } else {
      SwingUtilities.invokeLater(rn);
    }

  }

  /**
   * Refills the environment combo with the children of the chosen Java version, leaving only the
   * prompt when none is chosen.
   */
  private void updateViewForJDK() {
    PlutoInfoContainer.Record selectedJdk =
        (this.comboJDK.getSelectedIndex() - 1 < 0)
            ? null
            : (PlutoInfoContainer.Record) this.comboJDK.getSelectedItem()
        ;

    this.comboServer.removeAllItems();
    this.comboServer.addItem("Target environment");

    if (selectedJdk != null) {

      for (PlutoInfoContainer.Record server : selectedJdk.getRecords()) {
        this.comboServer.addItem(server);
      }
    }
  }

  /**
   * Refills the OS combo with the children of the chosen environment, leaving only the prompt when
   * none is chosen.
   */
  private void updateViewForSelectedServer() {

    PlutoInfoContainer.Record currentServer =
        (this.comboServer.getSelectedIndex() - 1 < 0)
            ? null
            : (PlutoInfoContainer.Record) this.comboServer.getSelectedItem();

    this.comboOS.removeAllItems();
    this.comboOS.addItem("Select OS");

    if (currentServer != null)
      for (PlutoInfoContainer.Record os : currentServer.getRecords()) {
        this.comboOS.addItem(os);
      }

  }

  /**
   * Clears the content column and refills it for the chosen OS; at the prompt the column stays
   * empty.
   */
  private void updateViewForSelectedOS() {
    PlutoInfoContainer.Record osRecord =
        (this.comboOS.getSelectedIndex() - 1 < 0)
            ? null
            : (PlutoInfoContainer.Record) this.comboOS.getSelectedItem();

    this.singlePanel.removeAll();

    if (osRecord != null) {
      // The OS record's own name is passed on as the link id for the Customer.
      fillPanelForRecord(osRecord, osRecord.getName());
    }

    this.revalidate();
    this.repaint();
  }

  private void fillPanelForRecord(PlutoInfoContainer.Record record, String selectedOs) {

    if (this.customer != null) {
      this.customer.beforeSection();
    }
    final int GAP_BETWEEN_RECORDS = 16;
    final int GAP_BETWEEN_ITEMS = 10;

    // Cleared again here so the column starts empty even when this method is reached without the
    // caller's clear.
    this.singlePanel.removeAll();
    Properties propertiesFromCustomer = this.customer == null
        ? null
        : this.customer.getPropertiesFormattedForOS(record, selectedOs);

    // Customer values win, and Macros defaults fill only the missing keys.
    final Properties props = propertiesFromCustomer == null ? new Properties() : propertiesFromCustomer;
    for (Macros m : Macros.values()) {
      if (!props.containsKey(m.name))
        props.setProperty(m.getName(), m.getDefault());
    }

    int index = 0;
    JComponent compo;

    if (this.customer != null) {
      // Pre-increment numbers the calls 1, 2, ...; e.g. two components then null leaves index at
      // 3.
      while ((compo = this.customer.onStartOfSection(record, ++index)) != null) {
        this.singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
        this.singlePanel.add(compo);
      }
      // Undoes the increment that produced null, so in the example index is 2 and the first step
      // below is numbered 3.
      index--;
    }

    for (PlutoInfoContainer.Record ref : record.getRecords()) {
      // The step header gets the prefix "*3.* " in that example, which textToHtml renders as a
      // bold "3.", and steps are separated by a 16 pixel gap.
      compo = PlutoComponentConverter.getInstance().convert(ref.getParsed(), "*" + Integer.toString(++index) + ".* ", this.customer == null ? false : this.customer.isDarkTheme(), props);
      compo.setAlignmentX(Component.LEFT_ALIGNMENT);
      this.singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
      this.singlePanel.add(compo);

      for (StepParser.Result r : ref.getItems()) {
        // Items under a step get no number and a smaller 10 pixel gap.
        compo = PlutoComponentConverter.getInstance().convert(r, null, this.customer == null ? false : this.customer.isDarkTheme(), props);
        compo.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_ITEMS));
        this.singlePanel.add(compo);
      }
    }

    if (this.customer != null) {
      // Continues the numbering after the last step; no decrement is needed since index is not
      // used afterwards.
      while ((compo = this.customer.onEndOfSection(record, ++index)) != null) {
        this.singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
        this.singlePanel.add(compo);
      }
    }

    // Bottom padding so the last component does not touch the scroll pane's edge.
    this.singlePanel.add(Box.createVerticalStrut(20));

    this.singlePanel.revalidate();
    this.singlePanel.doLayout();
    this.singlePanel.repaint();
  }

  /**
   * Creates the combos, the combo panel and the scroll pane, wires the action listeners and lays
   * them out with GroupLayout.
   */
  private void initComponents() {
    panelCombo = new JPanel();
    comboJDK = new JComboBox<String>();
    comboServer = new JComboBox<String>();
    comboOS = new JComboBox<String>();
    InfoScrollPane = new JScrollPane();

    setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    setAlignmentX(0.0F);
    setAlignmentY(0.0F);

    panelCombo.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

    // These sample items are removed by the constructor before the panel is used.
    comboJDK.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    comboJDK.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        comboJDKActionPerformed(evt);
      }
    });

    comboServer.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    comboServer.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        comboServerActionPerformed(evt);
      }
    });

    comboOS.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    comboOS.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        comboOSActionPerformed(evt);
      }
    });

    GroupLayout panelComboLayout = new GroupLayout(panelCombo);
    panelCombo.setLayout(panelComboLayout);
    // The three combos share one row, each preferring 212 pixels and free to grow.
    panelComboLayout.setHorizontalGroup(
        panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelComboLayout.createSequentialGroup()
                .addComponent(comboJDK, 0, 212, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboServer, 0, 212, Short.MAX_VALUE)
                .addGap(6, 6, 6)
                .addComponent(comboOS, 0, 212, Short.MAX_VALUE)
                .addGap(1, 1, 1))
    );
    // Leaves 20 pixels above the combo row, the space a titled border can use.
    panelComboLayout.setVerticalGroup(
        panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelComboLayout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(panelComboLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(comboJDK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboServer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(comboOS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
    );

    InfoScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    // No horizontal scrolling: the view tracks the viewport width instead.
    InfoScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    InfoScrollPane.setHorizontalScrollBar(null);

    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(InfoScrollPane)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(panelCombo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(6, 6, 6)))
                .addContainerGap())
    );
    // Combos keep their preferred height at the top; the scroll pane takes the remaining height,
    // with a preferred height of 39.
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(panelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(InfoScrollPane, GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE))
    );
  }

  /**
   * Captures the path before refilling the OS combo, then reapplies it without inserting entries,
   * so a previous OS name is kept when the new environment offers it.
   */
  private void comboServerActionPerformed(ActionEvent evt) {
    if (allowActionForServer) {
      String[] path = getSelectedPath();
      updateViewForSelectedServer();
      setPath(path, false);
    }
  }

  /**
   * Same pattern one level up: after the environment combo is refilled, the previous environment
   * and OS names are reselected where they exist.
   */
  private void comboJDKActionPerformed(ActionEvent evt) {
    if (allowActionForJDK) {
      String[] path = getSelectedPath();
      updateViewForJDK();
      setPath(path, false);
    }
  }

  /**
   * Only the OS combo rebuilds the content column.
   */
  private void comboOSActionPerformed(ActionEvent evt) {
    if (allowActionForOS) {
      updateViewForSelectedOS();
    }
  }

  /**
   * Cleared by setPath while it inserts a generated entry, so the matching handler skips its
   * refill; otherwise always true.
   */
  private volatile boolean allowActionForJDK = true;
  private volatile boolean allowActionForServer = true;
  private volatile boolean allowActionForOS = true;

  /**
   * Standalone demo window with no Customer and no preselected OS, so all three combos show and
   * macros use their defaults.
   */
  public static void main(String... args) {

    try {
      // If this look and feel cannot be loaded, the stack trace is printed and the default look
      // and feel stays.
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    JFrame frame = new JFrame("TEST");
    ManualPanel mp = new ManualPanel(700, new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt")), null, null);
    // Called off the event thread, so the selection is queued and applied once the event thread
    // runs it.
    mp.setPath(new String[] { "Java 5+ (HotSpot, JRockit)", "", "Windows" }, true);
    frame.setContentPane(mp);
    frame.setSize(850, 400);
    frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frame.doLayout();
    frame.setVisible(true);
  }

  // Variables declaration
  private JScrollPane InfoScrollPane;

  /**
   * Raw type because the combo holds both the prompt string and Record entries; readers cast only
   * at index 1 and above.
   */
  private JComboBox comboJDK;

  private JComboBox comboOS;

  private JComboBox comboServer;

  private JPanel panelCombo;
  // End of variables declaration

}
