/*
 * Action that closes the currently selected screen of the shared client area.
 */
package com.cyrario.netstart.browser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseScreenAction extends AbstractAction
{
  public void actionPerformed( ActionEvent e )
  {
    ClientAreaManager.instance().remove();
  }
}
