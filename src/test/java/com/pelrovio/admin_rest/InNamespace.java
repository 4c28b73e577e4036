package com.pelrovio.admin_rest;

/** JUnit category of the tests that run in their own network namespace (pom: surefire "namespace"). */
public interface InNamespace {
}
