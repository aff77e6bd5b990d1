/*
 * Accepts an uploaded bundle with a private key and its certificate chain, checks it, and stores
 * it in the central server database as a serialized keystore. uploadCertificate (and
 * uploadCertificatePost, which delegates to it) calls readCertificate, which parses the bundle
 * with PemHolder. readCertificate then calls validateChain to check signatures and order the
 * chain, checks the date validity of the leaf, and builds the keystore. getTLSA later loads those
 * stored bytes with the same password literal and prints a TLSA record for the stored certificate.
 * Both upload and TLSA first require GroupsResource.checkLicenseMgmt to accept the caller.
 */
package cz.talretro.net.server.services;

import cz.talretro.client.TLSATool;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.tcp.SslHolder;
import cz.talretro.util.WSUtils;
import cz.talretro.verificator.PemHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for the server's own TLS certificate. It is kept as a JKS keystore with one entry
 * under the alias "talretro", which getTLSA reads back.
 */
public class CertificateResource {

  private static final Logger LOG = LoggerFactory.getLogger(CertificateResource.class);

  public CertificateResource(SecurityContext securityContext) {
  }

  /**
   * Returns a copy of the list with the certificate whose public key equals kp's public key moved
   * to index 0; the others keep their relative order. For example, [intermediate, leaf, root] with
   * kp matching the leaf gives [leaf, intermediate, root]. With kp null, or no match, the input
   * order is kept. A certificate counts as signed if any certificate in the list, itself included,
   * verifies it, so a self-signed root passes.
   */
  public static List<X509Certificate> validateChain(List<X509Certificate> certificate, KeyPair kp)
      throws CertificateException, NoSuchAlgorithmException {
    LOG.trace("validateChain(certificate={}, kp={})", certificate, kp);
    // be sure the chain is valid
    List<X509Certificate> unsigned = new ArrayList<>();
    List<X509Certificate> correctOrder = new ArrayList<>();
    SignatureException lastSignExc = null;
    correctOrder.addAll(certificate);
    for (X509Certificate cert : certificate) {
      // If several certificates carry the matching key, the last one met ends up at index 0,
      // because each match is moved to the front in turn.
      if (kp != null && cert.getPublicKey().equals(kp.getPublic())) {
        correctOrder.remove(cert);
        correctOrder.add(0, cert);
      }
      // The inner loop stops at the first signer that verifies, so later candidates are not tried
      // for this certificate.
      boolean isSigned = false;
      for (X509Certificate signedBy : certificate) {
        try {
          cert.verify(signedBy.getPublicKey());
          isSigned = true;
        } catch (SignatureException e) {
          // Only the most recent signature failure is kept, from any pair tried, and it becomes
          // the cause of the broken-chain exception.
          lastSignExc = e;
        } catch (InvalidKeyException e) {
          // A key of another type cannot have signed this certificate.
        } catch (NoSuchProviderException e) {
          // A provider failure aborts the whole check at once, instead of counting as "not
          // signed by this one".
          throw new RuntimeException(signedBy.getSubjectDN().getName(), e);
        }
        if (isSigned) {
          break;
        }
      }
      if (!isSigned) {
        unsigned.add(cert);
      }
    }
    // Every certificate without a signer is named together in one message rather than failing on
    // the first one.
    if (!unsigned.isEmpty()) {
      throw new RuntimeException("Broken certificate chain: " + Arrays.toString(unsigned.toArray()),
          lastSignExc);
    }
    return correctOrder;
  }

  /**
   * Saves with global true or false; a missing global parameter counts as false through
   * Boolean.TRUE.equals. Outside the cloud the SslHolder key store is reloaded after the save, so
   * a new upload takes effect without a restart. Answers 201 Created with the request URI as its
   * location.
   */
  @PUT
  public Response uploadCertificate(byte[] certificateDataBytes, @Context UriInfo uriInfo, @Context SecurityContext securityContext,
      @QueryParam("password") String password, @QueryParam("global") Boolean global)
      throws IOException, GeneralSecurityException {
    TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
    // Authorization runs before the body is parsed, so a refused caller never gets parse or chain
    // errors.
    GroupsResource.checkLicenseMgmt(user);

    InputStream certStream = new ByteArrayInputStream(certificateDataBytes);

    KeyStore keyStore = readCertificate(certStream, password);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // getTLSA loads these bytes with the same password literal, so changing one side breaks the
    // other.
    keyStore.store(out, "".toCharArray());
    byte[] cert = out.toByteArray();
    DatabaseManagerFactory.instance().getCentralServerDatabase()
        .setCertificate(Boolean.TRUE.equals(global), cert);
    if (!WSUtils.isCloud()) {
      SslHolder.reloadKeyStore(DatabaseManagerFactory.instance());
    }
    return Response.created(uriInfo.getRequestUri()).build();
  }

  /**
   * Steps run in this order: load, require both key and certificates, order and check the chain,
   * check the dates of index 0, build the keystore. Only the certificate at index 0 has its dates
   * checked; intermediates and roots do not. A failed date check becomes an
   * IllegalArgumentException that names the certificate's subject.
   */
  public static KeyStore readCertificate(InputStream certStream, String password)
      throws GeneralSecurityException, IOException {
    PemHolder pemHolder = PemHolder.load(certStream, password);

    KeyPair kp = pemHolder.getKeyPair();
    List<X509Certificate> certificates = pemHolder.getCertificates();
    if (!pemHolder.hasPrivateKey() || !pemHolder.hasCertificates()) {
      throw new RuntimeException("File must contain both private and public key (with full certificate chain).");
    }
    List<X509Certificate> correctOrder = validateChain(certificates, kp);

    X509Certificate mainCert = correctOrder.get(0);
    try {
      mainCert.checkValidity();
    } catch (CertificateExpiredException ex) {
      throw new IllegalArgumentException(
          "Certificate " + mainCert.getSubjectDN().getName() + " is expired: " + ex
              .getLocalizedMessage());
    } catch (CertificateNotYetValidException ex) {
      throw new IllegalArgumentException(
          "Certificate " + mainCert.getSubjectDN().getName() + " is not yet valid: " + ex
              .getLocalizedMessage());
    }

    KeyStore keyStore = KeyStore.getInstance("JKS");
    char[] targetPassword = "".toCharArray();
    // Loading with a null stream creates an empty keystore; setKeyEntry cannot be called on one
    // that was never loaded.
    keyStore.load(null, targetPassword);
    // The chain array keeps validateChain's order, so the certificate for kp is first, as
    // setKeyEntry expects.
    keyStore.setKeyEntry("talretro", kp.getPrivate(), targetPassword,
        correctOrder.toArray(new X509Certificate[correctOrder.size()]));
    return keyStore;
  }

  @POST
  public Response uploadCertificatePost(byte[] certificateDataBytes, @Context UriInfo uriInfo, @Context SecurityContext securityContext,
      @QueryParam("password") String password, @QueryParam("global") Boolean global)
      throws IOException, GeneralSecurityException {
    return uploadCertificate(certificateDataBytes, uriInfo, securityContext, password, global);
  }

  /**
   * Prefers the copy stored with global true and falls back to the one stored with false. If
   * neither copy exists, or the entry is missing, it throws IllegalStateException.
   */
  @GET
  @Path("/tlsa")
  @Produces("text/plain")
  public String getTLSA(@Context SecurityContext securityContext)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
    GroupsResource.checkLicenseMgmt(user);

    byte[] certBytes = DatabaseManagerFactory.instance().getCentralServerDatabase()
        .getCertificate(true);
    if (certBytes == null) {
      certBytes = DatabaseManagerFactory.instance().getCentralServerDatabase().getCertificate(false);
    }
    if (certBytes == null) {
      throw new IllegalStateException("No certificate has been uploaded.");
    }

    char[] targetPassword = "".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("JKS");
    keyStore.load(new ByteArrayInputStream(certBytes), targetPassword);

    Certificate cert = keyStore.getCertificate("talretro");
    if (cert == null) {
      throw new IllegalStateException("No certificate has been uploaded.");
    }

    // The record uses the public-key selector with a SHA-512 digest, so it stays the same after a
    // renewal that keeps the key.
    TLSATool.TLSA tlsa = new TLSATool.TLSA(TLSATool.MType.sha512, TLSATool.Selector.publickey);
    return TLSATool.printTLSA(tlsa, TLSATool.computeHex(cert, tlsa));
  }
}
