/*
 * Stand-in for the company engine's e-invoicing gateway (an outside service, not part of this
 * server). The server only registers it under EInvoicingGateway; nothing in the server calls it.
 */
package cz.talretro.server.einvoicing;

import cz.talretro.api.einvoicing.EInvoicingGateway;

public class EInvoicingGatewayImpl implements EInvoicingGateway {
}
