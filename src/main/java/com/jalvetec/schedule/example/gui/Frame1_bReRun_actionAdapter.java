/*
 * Forwards ReRun button clicks to Frame1.bReRun_actionPerformed on the frame given to the
 * constructor.
 */
package com.jalvetec.schedule.example.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_bReRun_actionAdapter implements ActionListener {
  private Frame1 adaptee;
  Frame1_bReRun_actionAdapter(Frame1 adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.bReRun_actionPerformed(e);
  }
}
