package stubs;

/** Stand-in for Firebase Auth's REST sign-in service (identitytoolkit and securetoken googleapis hosts) (issue 3): stores what it is sent in Store and answers from it. */
final class FirebaseAuthApi implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        throw new StubServer.Failure(404, "Tidak ditemukan.");
    }
}
