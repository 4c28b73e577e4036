/*
 * Names the two transaction kinds, a sale or a refund.
 */
package com.pelrovio.admin_rest;

public enum TransactionType { SALE, REFUND }
