package cz.talretro.api.einvoicing;


/**
 * Gateway for sending and receiving electronic invoices; a server-wide component of the company engine,
 * registered by the server under this type.
 */
public interface EInvoicingGateway {
}
