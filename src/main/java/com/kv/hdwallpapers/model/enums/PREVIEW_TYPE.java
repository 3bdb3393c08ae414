/*
 * Four constants naming preview kinds, with ordinals in declaration order.
 */
package com.kv.hdwallpapers.model.enums;

public enum PREVIEW_TYPE {
  ICO_V, ICO_H, PIC_V, orsrc
}
