/*
 * Shows a manual as a Swing panel in which three combo boxes pick a Java version, then a target
 * environment, then an OS from a PlutoInfoContainer tree, and the chosen OS record's steps are
 * drawn into a vertically stacked panel. The JDK and server handlers save the current selection as
 * names, refill the next combo from the selected record's children, then reselect by name. Steps
 * are turned into components by PlutoComponentConverter. An optional Customer adds numbered
 * sections around the steps and supplies substitution properties, which are topped up with Macros
 * defaults.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ManualPanel extends JPanel {

  private final static long serialVersionUID = -5649029190523181171L;

  /**
   * Tree whose root children fill the JDK combo; their children fill the server combo, and the
   * servers' children fill the OS combo.
   */
  private final PlutoInfoContainer dataSource;
  /**
   * When non-null, the OS combo is hidden and getCurrentPath falls back to this name for the OS
   * slot.
   */
  private final String preselectedOsId;
  private final Customer customer;
  /**
   * Width cap for reshape and getMaximumSize; height is Integer.MAX_VALUE, so only width is ever
   * limited.
   */
  private final Dimension maxSize;

  /**
   * Hooks used while rendering a record, all skipped when the customer is null; beforeSection runs
   * first, then start sections, the record's steps, and end sections.
   */
  public static interface Customer {
    void beforeSection();

    JComponent onStartOfSection(PlutoInfoContainer.Record record, int index);

    JComponent onEndOfSection(PlutoInfoContainer.Record record, int index);

    boolean isDarkTheme();

    Properties getPropertiesFormattedForOS(PlutoInfoContainer.Record record, String selectedOs);
  }

  /**
   * Property keys with fallback values; fillPanelForRecord inserts any key the customer's
   * properties lack before the steps are converted.
   */
  public enum Macros {
    JREBEL_BASE("jrebel.base", "[/USER_HOME/].jrebel"),
    JREBEL_JAR_FOLDER("jrebel.home.jar", "/FOLDER.WHERE.JREBEL.JAR/"),
    JAVA_EXTRA_OPTIONS("java.extra.options", ""),
    JAVA_EXTRA_OPTIONS_D("java.extra.options.d", ""),
    JREBEL_JAR_FULL_PATH("jrebel.path.to.jar", "[/path/to/]jrebel.jar"),
    JREBEL_BOOTSTRAP_PATH("jrebel.path.to.bootstrap", "[/path/to/]jrebel-bootstrap.jar");

    private final String name;
    private final String dflt;

    private Macros(String name, String dflt) {
      this.name = name;
      this.dflt = dflt;
    }

    public String getDefault() {
      return dflt;
    }

    public String getName() {
      return name;
    }
  }

  @Override
  public void reshape(int x, int y, int width, int height) {
    // Clamps only the width, e.g. maxWidth 850 with 1200 offered gives 850, while the height
    // passes through unchanged.
    super.reshape(x, y, Math.min(width, maxSize.width), height);
  }

  @Override
  public Dimension getMaximumSize() {
    return maxSize;
  }

  public ManualPanel(int maxWidth, PlutoInfoContainer container, String osName, Customer customer) {
    // Must run before anything else here, because it creates the combos and panels that the lines
    // below use.
    initComponents();

    this.maxSize = new Dimension(maxWidth, Integer.MAX_VALUE);
    this.customer = customer;
    this.preselectedOsId = osName;
    this.dataSource = container;

    if (preselectedOsId == null) {
      comboOS.setVisible(true);
    } else {
      comboOS.setVisible(false);
    }

    // Stacks every visible child top to bottom at the full inner width and its own preferred
    // height; invisible children take no space.
    LayoutManager gbl = new LayoutManager() {
      @Override
      public void addLayoutComponent(String name, Component c) {
      }

      @Override
      public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        Dimension size = parent.getSize();
        // With a 1-pixel border on an 850-wide panel, each child gets 848 pixels of width starting
        // at x = 1.
        int width = size.width - insets.left - insets.right;
        int height = insets.top;
        int c = parent.getComponentCount();
        for (int i = 0; i < c; i++) {
          Component m = parent.getComponent(i);
          if (m.isVisible()) {
            m.setBounds(insets.left, height, width, m.getPreferredSize().height);
            // The height was just set to the preferred height, so this advances y by exactly that
            // amount.
            height += m.getSize().height;
          }
        }
      }

      @Override
      public Dimension minimumLayoutSize(Container parent) {
        // Minimum width is fixed at 100, and the minimum height equals the full preferred height,
        // so the stack is never squeezed vertically.
        return new Dimension(100, preferredLayoutSize(parent).height);
      }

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
            pref.width = Math.max(pref.width, componentPreferredSize.width);
          }
        }
        pref.width += insets.left + insets.right;
        pref.height += insets.top + insets.bottom;
        return pref;
      }

      @Override
      public void removeLayoutComponent(Component c) {
      }
    };
    // Replaces the null layout set in initComponents.
    singlePanel.setLayout(gbl);

    comboJDK.removeAllItems();
    // Index 0 is always a placeholder string, and real Record entries start at index 1; the
    // getters below rely on this.
    comboJDK.addItem("Select Java version");
    for (PlutoInfoContainer.Record r : dataSource.getRoot().getRecords()) {
      comboJDK.addItem(r);
    }
    comboJDK.setSelectedIndex(0);
    // The OS combo starts with only its placeholder; OS entries arrive once a server is selected.
    comboOS.removeAllItems();
    comboOS.addItem("Select OS");

    updateViewForJDK();

    doLayout();
  }

  private String[] getCurrentPath() {
    // A selected index of 0 (placeholder) or -1 (nothing) gives null, so the cast to Record runs
    // only on real entries.
    String jdk = comboJDK.getSelectedIndex() - 1 < 0 ? null : ((PlutoInfoContainer.Record) comboJDK.getSelectedItem()).getName();
    String server = comboServer.getSelectedIndex() - 1 < 0 ? null : ((PlutoInfoContainer.Record) comboServer.getSelectedItem()).getName();
    String os = comboOS.getSelectedIndex() - 1 < 0 ? null : ((PlutoInfoContainer.Record) comboOS.getSelectedItem()).getName();
    // Returns names in the order JDK, server, OS, which setPath reads back by position.
    return new String[]{jdk, server, os == null ? preselectedOsId : os};
  }

  /**
   * Reselects each combo by case-insensitive name match, skipping index 0; a null or unmatched
   * name leaves that combo as it is.
   */
  private void setPath(final String[] path) {
    Runnable rn = new Runnable() {
      public void run() {
        for (int i = 1; i < comboJDK.getItemCount(); i++) {
          PlutoInfoContainer.Record r = (PlutoInfoContainer.Record) comboJDK.getItemAt(i);
          if (r.getName().equalsIgnoreCase(path[0])) {
            comboJDK.setSelectedIndex(i);
            break;
          }
        }
        for (int i = 1; i < comboServer.getItemCount(); i++) {
          PlutoInfoContainer.Record r = (PlutoInfoContainer.Record) comboServer.getItemAt(i);
          if (r.getName().equalsIgnoreCase(path[1])) {
            comboServer.setSelectedIndex(i);
            break;
          }
        }
        for (int i = 1; i < comboOS.getItemCount(); i++) {
          PlutoInfoContainer.Record r = (PlutoInfoContainer.Record) comboOS.getItemAt(i);
          if (r.getName().equalsIgnoreCase(path[2])) {
            comboOS.setSelectedIndex(i);
            break;
          }
        }
      }
    };
    // Runs at once on the event dispatch thread, otherwise queues the work there, since Swing
    // components are touched.
    if (SwingUtilities.isEventDispatchThread()) rn.run();
    else SwingUtilities.invokeLater(rn);
  }

  /**
   * Rebuilds the server combo from the selected JDK's children; with no JDK selected only the
   * placeholder remains.
   */
  private void updateViewForJDK() {
    PlutoInfoContainer.Record selectedJdk = comboJDK.getSelectedIndex() - 1 < 0 ? null : (PlutoInfoContainer.Record) comboJDK.getSelectedItem();
    comboServer.removeAllItems();
    comboServer.addItem("Target environment");
    if (selectedJdk != null) {
      for (PlutoInfoContainer.Record server : selectedJdk.getRecords()) {
        comboServer.addItem(server);
      }
    }
  }

  /**
   * Rebuilds the OS combo from the selected server's children, in the same way as the JDK step.
   */
  private void updateViewForSelectedServer() {
    PlutoInfoContainer.Record currentServer = comboServer.getSelectedIndex() - 1 < 0 ? null : (PlutoInfoContainer.Record) comboServer.getSelectedItem();
    comboOS.removeAllItems();
    comboOS.addItem("Select OS");
    if (currentServer != null) {
      for (PlutoInfoContainer.Record os : currentServer.getRecords()) {
        comboOS.addItem(os);
      }
    }
  }



  /**
   * Clears the step area and redraws it for the selected OS record, or leaves it empty when the
   * placeholder is selected.
   */
  private void updateViewForSelectedOS() {
    PlutoInfoContainer.Record osRecord = comboOS.getSelectedIndex() - 1 < 0 ? null : (PlutoInfoContainer.Record) comboOS.getSelectedItem();
    singlePanel.removeAll();
    if (osRecord != null) {
      fillPanelForRecord(osRecord, osRecord.getName());
    }
    revalidate();
    repaint();
  }


  /**
   * Builds the step list in order: customer start sections, one numbered heading per child record
   * each followed by its step items, customer end sections, then a 20-pixel trailing strut.
   */
  private void fillPanelForRecord(PlutoInfoContainer.Record record, String selectedOs) {
    if (customer != null) {
      customer.beforeSection();
    }
    final int GAP_BETWEEN_RECORDS = 16;
    final int GAP_BETWEEN_ITEMS = 10;
    singlePanel.removeAll();

    Properties propertiesFromCustomer = (customer == null ? null : customer.getPropertiesFormattedForOS(record, selectedOs));

    Properties props = propertiesFromCustomer == null ? new Properties() : propertiesFromCustomer;

    // Only missing keys are filled, so values from the customer always win over the defaults.
    for (Macros m : Macros.values()) {
      if (!props.containsKey(m.name)) {
        props.setProperty(m.getName(), m.getDefault());
      }
    }

    int index = 0;


    if (customer != null) {
      // Asks for start sections with indices 1, 2, ... until one returns null, with a 16-pixel
      // strut before each.
      while (true) {
        JComponent compo = customer.onStartOfSection(record, ++index);
        if (compo == null) {
          // Undoes the increment for the null call, so step numbering continues right after the
          // last real section; with two start sections the first step is labelled "*3.* ".
          index--;
          break;
        }
        singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
        singlePanel.add(compo);
      }
    }

    for (PlutoInfoContainer.Record item : record.getRecords()) {

      // Each child record becomes a heading prefixed with its running number; the dark-theme flag
      // is false when there is no customer.
      JComponent itemCompo = PlutoComponentConverter.getInstance().convert(item.getParsed(), "*" + Integer.toString(++index) + ".* ", (customer == null ? false : customer.isDarkTheme()), props);
      itemCompo.setAlignmentX(0f);
      singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
      singlePanel.add(itemCompo);

      // Step items are unnumbered and get the smaller 10-pixel gap, so they group under their
      // heading.
      for (StepParser.Result r : item.getItems()) {
        JComponent compo = PlutoComponentConverter.getInstance().convert(r, null, (customer == null ? false : customer.isDarkTheme()), props);
        compo.setAlignmentX(0f);
        singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_ITEMS));
        singlePanel.add(compo);
      }

    }
    if (customer != null) {
      while (true) {
        // End sections continue the same index sequence as the numbered steps.
        JComponent compo = customer.onEndOfSection(record, ++index);
        if (compo == null) {
          break;
        }
        singlePanel.add(Box.createVerticalStrut(GAP_BETWEEN_RECORDS));
        singlePanel.add(compo);
      }
    }

    singlePanel.add(Box.createVerticalStrut(20));
    // Revalidating the step panel here makes the new children show even when this is called
    // outside updateViewForSelectedOS.
    singlePanel.revalidate();
    singlePanel.doLayout();
    singlePanel.repaint();
  }

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    panelCombo = new javax.swing.JPanel();
    comboJDK = new javax.swing.JComboBox<>();
    comboServer = new JComboBox<>();
    comboOS = new javax.swing.JComboBox<>();
    filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
    singlePanel = new javax.swing.JPanel();

    setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
    setAlignmentX(0.0F);
    setAlignmentY(0.0F);
    setLayout(new java.awt.BorderLayout());

    panelCombo.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 0, 0, 0));

    // These placeholder entries are removed by the constructor before real entries are added.
    comboJDK.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
    comboJDK.setMinimumSize(new java.awt.Dimension(40, 25));
    comboJDK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        comboJDKActionPerformed(evt);
      }
    });

    comboServer.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
    comboServer.setMinimumSize(new java.awt.Dimension(40, 25));
    comboServer.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        comboServerActionPerformed(evt);
      }
    });

    comboOS.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
    comboOS.setMinimumSize(new java.awt.Dimension(40, 25));
    comboOS.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        comboOSActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout panelComboLayout = new javax.swing.GroupLayout(panelCombo);
    panelCombo.setLayout(panelComboLayout);
    panelComboLayout.setHorizontalGroup(
      panelComboLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(panelComboLayout.createSequentialGroup()
          .addComponent(comboJDK, 0, 156, Short.MAX_VALUE)
          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(comboServer, 0, 156, Short.MAX_VALUE)
          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(comboOS, 0, 155, Short.MAX_VALUE)
          .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(filler1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addContainerGap())
    );
    panelComboLayout.setVerticalGroup(
      panelComboLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(panelComboLayout.createSequentialGroup()
          .addGap(16, 16, 16)
          .addGroup(panelComboLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
            .addComponent(comboJDK, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(comboServer, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(comboOS, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelComboLayout.createSequentialGroup()
          .addContainerGap()
          .addComponent(filler1, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addContainerGap())
    );

    // Combos sit at the top and the step panel fills the centre, so the step panel gets the
    // remaining space.
    add(panelCombo, java.awt.BorderLayout.PAGE_START);

    singlePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
    singlePanel.setLayout(null);
    add(singlePanel, java.awt.BorderLayout.CENTER);
  }

  private void comboServerActionPerformed(java.awt.event.ActionEvent evt) {
    // The path is captured before the OS combo is rebuilt, because rebuilding drops the old
    // selection.
    String[] path = getCurrentPath();
    updateViewForSelectedServer();
    setPath(path);
  }

  private void comboJDKActionPerformed(java.awt.event.ActionEvent evt) {
    // Same capture, rebuild and reselect order as the server handler, one level up.
    String[] path = getCurrentPath();
    updateViewForJDK();
    setPath(path);
  }

  private void comboOSActionPerformed(java.awt.event.ActionEvent evt) {
    updateViewForSelectedOS();
  }

  private javax.swing.JComboBox comboJDK;
  private javax.swing.JComboBox comboOS;
  private javax.swing.JComboBox comboServer;
  private javax.swing.Box.Filler filler1;
  private javax.swing.JPanel panelCombo;
  private javax.swing.JPanel singlePanel;

  /**
   * Demo entry point that loads a bundled manual with OS "Windows" preselected and no customer, so
   * the OS combo is hidden and only default properties apply.
   */
  public static void main(String... args) {
    // Set the Nimbus look and feel; if it is not available, stay with the default look and feel.
    try {
      javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
    } catch (Exception ex) {
    }

    /* Create and display the form */
    javax.swing.JFrame frame = new JFrame("TEST");
    frame.setContentPane(new ManualPanel(850, new PlutoInfoContainer(PlutoUtils.readResource("manual_cli.txt")),
        "Windows", null));
    frame.setSize(850, 400);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.doLayout();
    frame.setVisible(true);
  }
}
