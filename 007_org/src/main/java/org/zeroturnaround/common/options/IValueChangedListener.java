package org.zeroturnaround.common.options;

public interface IValueChangedListener<T> {

  void valueChanged(IOption<T> option);

}
