package com.branevel;

/** A report that could not be built. */
final class ReportException extends RuntimeException {
}
