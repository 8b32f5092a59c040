package com.up72.ywbook.base;

/**
 * Marks a view of a presenter contract.
 */
public interface BaseView {
}
