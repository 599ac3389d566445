package com.renverel.adapter;

  /**
   * Declares no fields or methods and holds no state.
   */
  class TextItemAdapter$1 { }
