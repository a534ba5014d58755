/*
 * Renders a table cell that shows a module's name with an edit-pencil label to its right, and lets
 * callers check whether a point falls on that pencil. One panel and its two labels are reused for
 * every cell. getTableCellRendererComponent fills them for each row, using the colors computed by
 * the default renderer. isPointAtEditButton lays out the same panel at a cell's bounds and asks
 * which child lies under the point, so its answer reflects the state left by the last render.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow.modulewindow.renderers;

import com.intellij.mock.MockModule;
import com.intellij.openapi.module.Module;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class ModuleRenderer extends DefaultTableCellRenderer {

    private JLabel moduleLabel = new JLabel();
    
    /**
     * Label with an edit icon shown next to the module name.
     */
    private JLabel myBundledLabel = new JLabel();
    private JPanel myPanel = new JPanel(new GridBagLayout());
    /**
     * Zero-inset border shared by all instances and reapplied to the panel on every render.
     */
    private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);    
    
    public ModuleRenderer() {
    	
    	moduleLabel.setFont(UIUtil.getLabelFont());
    	moduleLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    	
    	myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
    	
    	myPanel.setBorder(EMPTY_BORDER);
    	
    	
    	myBundledLabel.setIcon(RebelImage.EDIT_PENCIL.getIcon());
    	myBundledLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        myBundledLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        myBundledLabel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        
        moduleLabel.setOpaque(true);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        // A weight of 10000 against the pencil's 1 gives nearly all extra width to the name. For
        // example, 100 spare pixels split 10000:1 leave the pencil about 0.01 pixel, so it stays
        // at its preferred width on the right edge.
        gbc.weightx = 10000;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        myPanel.add(moduleLabel, gbc);
        
        gbc.gridx = 1;        
        gbc.weightx = 1;
        myPanel.add(myBundledLabel, gbc);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
    	
    	final String moduleText;
        // The cell value is cast to Module; a null value shows "***" with the pencil visible.
        Module module = (Module) value;     
        // MockModule rows get blank text and a hidden pencil.
        if (module instanceof MockModule) {
        	moduleText = "";
        	myBundledLabel.setVisible(false);
        } else {        
	    	moduleText = module == null ? "***" : module .getName();
	    	myBundledLabel.setVisible(true);
        }
    	
    	// The superclass is called only for its selection- and focus-aware colors; the component
    	// it returns is not the one displayed.
    	Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    	
        moduleLabel.setText(moduleText);        
        Color fg = orig.getForeground();
        Color bg = orig.getBackground();
        
        // The pencil's text is light gray unless the row is selected, in which case it uses the
        // selection foreground.
        Color grayedFg = isSelected ? fg : Color.LIGHT_GRAY;        
        
        myPanel.setBackground(bg);
        moduleLabel.setBackground(bg);   
        moduleLabel.setForeground(fg);
        myBundledLabel.setForeground(grayedFg);        
        
        myPanel.setBorder(EMPTY_BORDER);
        return myPanel;    	
    }
   
   /**
    * The area and point must be in the same coordinate space, such as the table's cell rectangle
    * and a mouse point.
    */
   public boolean isPointAtEditButton(Rectangle area, Point point) {
       final JComponent compo = getComponent(area, point);
       return compo == myBundledLabel;
   }

   private JComponent getComponent(final Rectangle rect, final Point p) {
       myPanel.setBounds(rect);
       myPanel.doLayout();
       // The point is shifted into panel-local coordinates, because the panel was placed at the
       // rectangle's origin.
       Point movedPoint = new Point(p.x - rect.x, p.y - rect.y);
       return (JComponent) myPanel.getComponentAt(movedPoint);
   }
}
