package client;

import request.RequestBuilder;

import services.GameServices;

import tasks.Task;

/** Part of the game-services stand-in: the client the code sends its requests through (kind 0 read, 1 write). */
public final class ServiceClient {
    public final GameServices services;

    public ServiceClient(GameServices services) {
        this.services = services;
    }

    public Task request(int kind, RequestBuilder call) {
        return services.answer(call);
    }

    /** Signs the account out; the caller then tells the services with onSignedOut. */
    public Task signOut() {
        services.signedIn = false;
        Task task = new Task();
        task.setResult(null);
        return task;
    }
}
