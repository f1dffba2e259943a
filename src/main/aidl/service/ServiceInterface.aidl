package service;

interface ServiceInterface {
}
