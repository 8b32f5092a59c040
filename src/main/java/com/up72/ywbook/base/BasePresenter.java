package com.up72.ywbook.base;

/**
 * Marks a presenter of a contract.
 */
public interface BasePresenter {
}
