// Stand-in for a user's wallet app, on the WalletConnect v1 SDK: joins the session of a wc: URI,
// approves it (chainId 1, one account) or rejects it when given "reject", answers personal_sign and
// eth_sendTransaction with the hex of their params, refuses other methods, and exits when the dApp disconnects.
const WalletConnect = require("@walletconnect/client").default;

const [uri, mode] = process.argv.slice(2);
const connector = new WalletConnect({ uri, clientMeta: { name: "Stub Wallet" } });

connector.on("session_request", (error, payload) => {
  console.log(`session request from ${payload.params[0].peerMeta.name}`);
  if (mode === "reject") connector.rejectSession({ message: "User rejected the session" });
  else connector.approveSession({ chainId: 1, accounts: ["0x1111111111111111111111111111111111111111"] });
});

connector.on("call_request", (error, payload) => {
  if (payload.method === "personal_sign" || payload.method === "eth_sendTransaction") {
    connector.approveRequest({ id: payload.id, result: "0x" + Buffer.from(JSON.stringify(payload.params)).toString("hex") });
  } else {
    // The SDK derives the code from the message: -32601 for "Method not found".
    connector.rejectRequest({ id: payload.id, error: { message: "Method not found" } });
  }
});

connector.on("disconnect", (error, payload) => {
  console.log(`disconnect: ${payload.params[0].message}`);
  setTimeout(() => process.exit(0), 200);
});
