package com.wn.retail.jpos;

/**
 * Selects elements of type {@link Object} with an
 * {@link IProcessorManagableQueue}.
 */
public interface IElementSelector {

  /**
   * Returns true if the casted instance check succeeded and the internal
   * condition of this implementation matches.
   * 
   * @param element
   *          the element to evaluate, never <code>null</code>.
   * @return true if element is selected according to this selector,
   *         <code>false</code> otherwise.
   */
  public boolean isSelected(Object element);

}
