package com.bradeza.onelytics.objects;

// User class: a Google account and its OAuth token
public class MUser {

    String _email;
    String _token;

    // constructor
    public MUser(String _email, String _token){
        this._email = _email;
        this._token = _token;
    }

    public String getEmail(){
        return _email;
    }

    public String getToken(){
        return _token;
    }
}
