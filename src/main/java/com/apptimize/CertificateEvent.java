/*
 * Wraps a certificate so that printing the event gives its subject name, in the RFC 2253 form that
 * X500Principal.getName returns.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * The signing certificate of a debuggable app, as reported.
 */
class CertificateEvent {
    private final X509Certificate certificate;

    CertificateEvent(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName();
    }
}
