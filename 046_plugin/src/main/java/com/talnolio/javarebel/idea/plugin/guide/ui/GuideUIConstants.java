/*
 * Holds the colours, sizes, fonts, paddings, link commands and HTML texts that the setup guide
 * panels share. Each JBColor takes a light-theme value first and a dark-theme value second; the
 * four button colours use one value for both. Interface fields are implicitly public static final,
 * so each value, including the fonts read from the look and feel, is computed once when the
 * interface is initialised and stays fixed afterwards. The padding borders use BorderFactory's
 * top, left, bottom, right order.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.zeroturnaround.common.util.HtmlUtils;

public interface GuideUIConstants {

  Color BACKGROUND = JBColor.background();

  Color BORDER = JBColor.border();

  Color BUTTON_TEXT_COLOR = new JBColor(0xFFFFFF, 0xFFFFFF);

  Color BUTTON_COLOR = new JBColor(0x95C11F, 0x95C11F);

  Color BUTTON_HOVERED_COLOR = new JBColor(0xA2D121, 0xA2D121);

  Color BUTTON_PRESSED_COLOR = new JBColor(0x8AB21C, 0x8AB21C);

  /**
   * The selected and hovered panel shades are the only non-button colours besides the error
   * colours that differ between light and dark themes in a plain two-step way.
   */
  Color SELECTED_PANEL = new JBColor(0xF7F7F7, 0x2D2F30);

  Color HOVERED_PANEL = new JBColor(0xECECEC, 0x333839);

  Color ERROR_TEXT_COLOR = new JBColor(0xB94A48, 0xF2DEDE);

  Color ERROR_AREA_BG_COLOR = new JBColor(0xF2DEDE, 0x8E403F);

  Color ERROR_AREA_BORDER_COLOR = new JBColor(0xEED3D7, 0x8E403F);

  Color INFO_TEXT_COLOR = new JBColor(0xE7EAB2C, 0xEEF6DC);

  Color INFO_AREA_BG_COLOR = new JBColor(0xF0F5E4, 0x608222);

  Color INFO_AREA_BORDER_COLOR = new JBColor(0x7EAC2D, 0x608222);

  Color WARNING_TEXT_COLOR = new JBColor(0xE99823, 0xF8EDD9);

  Color WARNING_AREA_BG_COLOR = new JBColor(0xFFF6E6, 0xB5781E);

  Color WARNING_AREA_BORDER_COLOR = new JBColor(0xFFEBC7, 0xB5781E);

  /**
   * Like the other sizes here, these dimensions pass through UiUtil.getDimensions rather than
   * being used as raw values.
   */
  Dimension PREFERRED_STEP_HEADER_SIZE = UiUtil.getDimensions(300, 51);

  Dimension BUTTON_SIZE = UiUtil.getDimensions(134, 30);

  Dimension BUTTON_ARC_SIZE = UiUtil.getDimensions(2, 2);

  /**
   * Unlike the other pixel constants, this one is a literal and does not go through UiUtil.
   */
  int _0_PX = 0;

  int _5_PX = UiUtil.getScaledSize(5);

  int _10_PX = UiUtil.getScaledSize(10);

  int _15_PX = UiUtil.getScaledSize(15);

  int _20_PX = UiUtil.getScaledSize(20);

  int _30_PX = UiUtil.getScaledSize(30);

  Font STEP_HEADER_FONT = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL);

  /**
   * The bold and normal variants come from the same label font base, so only the weight and size
   * step differ between them.
   */
  Font CONGRATULATIONS_FONT = UIUtil.getLabelFont(UIUtil.FontSize.NORMAL).deriveFont(Font.BOLD);

  Font INSTRUCTIONS_FONT = UIUtil.getLabelFont(UIUtil.FontSize.SMALL);

  Font BUTTON_FONT = UIUtil.getLabelFont(UIUtil.FontSize.SMALL).deriveFont(Font.BOLD);

  Font MORE_INFO_FONT = UIUtil.getLabelFont(UIUtil.FontSize.SMALL);

  /**
   * Gives the header logo 30 on top and 20 on the other sides.
   */
  Border HEADER_LOGO_PADDING = BorderFactory.createEmptyBorder(_30_PX, _20_PX, _20_PX, _20_PX);

  /**
   * Has a zero top because the label sits directly below the logo, which already carries bottom
   * padding.
   */
  Border AFTER_ACTIVATION_TEXT_PADDING = BorderFactory.createEmptyBorder(0, _20_PX, _30_PX, _20_PX);

  /**
   * Despite its name, both automatic-compilation message panels use this padding.
   */
  Border ERROR_PANEL_PADDING = BorderFactory.createEmptyBorder(_5_PX, _10_PX, _5_PX, _10_PX);

  Border STEP_PANEL_HEADER_PADDING = BorderFactory.createEmptyBorder(_10_PX, _20_PX, _10_PX, _20_PX);

  Border STEP_PANEL_CONTENT_PADDING = BorderFactory.createEmptyBorder(0, _20_PX, _10_PX, _20_PX);

  Border DONT_SHOW_LINK_PADDING = BorderFactory.createEmptyBorder(_30_PX, _20_PX, 0, _20_PX);

  /**
   * These action commands are link targets embedded in the HTML texts below, not web addresses.
   */
  String OPEN_LICENSE_ACTIVATION_COMMAND = "action://openLicenseActivation";

  String OPEN_FREE_TRIAL_COMMAND = "action://openFreeTrial";

  String OPEN_STARTUP_SETTINGS_PAGE_COMMAND = "action://openStartupPage";

  String OPEN_PROJECTS_LIST_PAGE_COMMAND = "action://openProjectListPage";

  /**
   * Plain web links, unlike the action commands above.
   */
  String PROJECT_CONFIGURATION_INTELLIJ_LINK = "https://www.jrebel.com/products/jrebel/quickstart/intellij?run=ide#project-configuration";

  String STARTUP_CONFIGURATION_INTELLIJ_LINK = "https://www.jrebel.com/products/jrebel/quickstart/intellij?run=ide#server-configuration";

  String AUTOCOMPILE_CONFIGURATION_INTELLIJ_LINK = "https://manuals.jrebel.com/jrebel/ide/intellij-automatic-compilation.html";

  /**
   * Texts wrapped in <html> render as HTML when set on a JLabel. The <div> fragments below carry
   * no such wrapper, so they rely on the component that displays them.
   */
  String AFTER_ACTIVATION_TEXT = "<html><div>Awesome job installing JRebel!<br/>Let’s get you fully set up.</div></html>";

  /**
   * Concatenated once at initialisation. Each link label passed to HtmlUtils.link is the clickable
   * text, and each link is wrapped by HtmlUtils.fat.
   */
  String ACTIVATION_INSTRUCTIONS = "<div>Start using JRebel by"
                                   + " " + HtmlUtils.fat(HtmlUtils.link(OPEN_LICENSE_ACTIVATION_COMMAND, "activating your license"))
                                   + " or " + HtmlUtils.fat(HtmlUtils.link(OPEN_FREE_TRIAL_COMMAND, "start a free trial")) +  ".</div>";

  String CONFIGURATION_INSTRUCTIONS = "<div>1. Open <b>View > Tool Windows > " + HtmlUtils.fat(HtmlUtils.link(OPEN_PROJECTS_LIST_PAGE_COMMAND, "JRebel")) + "</b>."
                                      + "<br/>2. Enable JRebel for your projects."
                                      + "<br/>3. Redeploy your application." + "<br/>"
                                      + "</div>";

  /**
   * The server configuration link here is the only instruction link not wrapped by HtmlUtils.fat.
   */
  String STARTUP_INSTRUCTIONS = "<div>Open <b>Run > Run with JRebel</b> to launch the current project with JRebel via IDE. <br/>"
                                + "<br/>Or " + HtmlUtils.link(OPEN_STARTUP_SETTINGS_PAGE_COMMAND, "configure servers for CLI or remote use")
                                + ".</div>";

  String AUTOCOMPILE_INSTRUCTIONS = "<div>JRebel works better with automatic save and compilation. Would you like to enable these settings?</div>";

  /**
   * ReloadStepPanel uses this version when automatic compilation is off, so it includes the manual
   * build step.
   */
  String RELOAD_INSTRUCTIONS = "<div>"
                               + "1. Change something in the application code.<br/>"
                               + "2. Use <b>Build > Build Project</b> to compile classes and update your application.<br/>"
                               + "3. Refresh the application in the browser to see the changes!"
                               + "</div>";

  /**
   * Used when automatic compilation is on, and it drops the build step.
   */
  String RELOAD_INSTRUCTIONS_WITH_AUTOCOMPILE = "<div>"
                                                + "1. Change something in the application code.<br/>"
                                                + "2. Refresh the application in the browser to see the changes!"
                                                + "</div>";


  String THANK_YOU_TEXT = "<html><b>Thank you for setting up JRebel!</b></html>";

  String SUCCESS_TEXT = "<html><div>Open <b>Help > JRebel</b> to reconfigure JRebel or submit a support ticket.</div></html>";

  String BACK_TO_SETUP_TEXT = "← Back to instructions";

  String BUTTON_TEXT = "Mark as complete";

  String DONT_SHOW_AGAIN_TEXT = "Don’t show the setup guide again";
}
