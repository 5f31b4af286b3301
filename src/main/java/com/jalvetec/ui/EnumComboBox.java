/*
 * Swing combo box whose choices are the constants of an enum, taken from a given EnumComboBoxModel
 * or from one built from the enum class.
 */
package com.jalvetec.ui;

import javax.swing.JComboBox;

import org.jdesktop.swingx.combobox.EnumComboBoxModel;

public class EnumComboBox<E extends Enum<E>> extends JComboBox {

  public EnumComboBox(EnumComboBoxModel<?> model) {
    super(model);
  }

  @SuppressWarnings("unchecked")
  public EnumComboBox(Class<E> en) {
    EnumComboBoxModel<E> model = new EnumComboBoxModel<E>(en);
    setModel( model );
  }

}
